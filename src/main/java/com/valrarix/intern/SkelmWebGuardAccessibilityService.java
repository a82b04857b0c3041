/*
 * Accessibility service that reads text on screen in other apps for web addresses and raises the
 * link pop-up when one is judged a scam. Each event is dropped if the link-bouncer switch is off,
 * if it comes from this app, or if a pop-up is already up; otherwise text is gathered from the
 * event, from the event's source subtree and from the active window's root subtree. Strings that
 * pass isPotentialUrl, or that sit in a view whose id looks like an address bar, go to
 * evaluateUrl, which normalizes them, skips recent repeats, asks the local engine first and
 * otherwise the remote API. lastCheckedUrl and lastAlertTime are shared by the event path and the
 * network callback.
 */
package com.valrarix.intern;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SkelmWebGuardAccessibilityService extends AccessibilityService {

    private static final String TAG = "SkelmWebGuard";

    /**
     * The last normalized URL sent for checking. Repeats are skipped only while lastAlertTime is
     * under 5 minutes old; with no alert yet (lastAlertTime 0), the same safe URL is checked again
     * on every event.
     */
    private String lastCheckedUrl = "";
    /**
     * Milliseconds of the last alert; set only when a threat is found, locally or remotely.
     */
    private long lastAlertTime = 0;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        Log.d(TAG, "SkelmWebGuardAccessibilityService connected and ready.");

        AccessibilityServiceInfo info = getServiceInfo();
        if (info != null) {
            // Report view IDs
            info.flags |= AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS;
            // Include views not marked important and allow retrieving interactive windows
            info.flags |= AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
            info.flags |= AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
            // The added flags take effect only once the info is passed back here;
            // FLAG_REPORT_VIEW_IDS is what lets findAndInspectUrl read view id names.
            setServiceInfo(info);
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null) return;
        // Scanning stops here unless the "skelm_link_bouncer_enabled" switch reports on.
        if (!BouncerPermissionHelper.isBouncerSwitchOn(this, "skelm_link_bouncer_enabled")) return;

        // Prevent evaluation of our own application's screens
        if (event.getPackageName() != null && event.getPackageName().toString().toLowerCase(Locale.ROOT).equals(getPackageName())) {
            return;
        }

        // Prevent detection loops by ignoring events while our bouncer overlay is visible
        if (SkelmOverlayBouncer.isOverlayShowing()) {
            return;
        }

        // 1. Scan any text fields or strings from the event directly
        List<CharSequence> eventTexts = event.getText();
        if (eventTexts != null) {
            for (CharSequence text : eventTexts) {
                if (text != null) {
                    String str = text.toString().trim();
                    if (isPotentialUrl(str)) {
                        evaluateUrl(str);
                    }
                }
            }
        }

        // 2. Scan active node hierarchy from the source of the event for URL text fields (e.g. Chrome Omnibox)
        AccessibilityNodeInfo sourceNode = event.getSource();
        // The source node is recycled in finally, so it is released even if the walk throws.
        if (sourceNode != null) {
            try {
                findAndInspectUrl(sourceNode, 0);
            } catch (Exception e) {
                Log.e(TAG, "Error inspecting source node: " + e.getMessage());
            } finally {
                try {
                    sourceNode.recycle();
                } catch (Exception ignored) {
                }
            }
        }

        // 3. Scan the root of the active window
        AccessibilityNodeInfo rootNode = getRootInActiveWindow();
        // Nodes already reached from the source may be walked again here, so one string can reach
        // evaluateUrl several times in a single event.
        if (rootNode != null) {
            try {
                findAndInspectUrl(rootNode, 0);
            } catch (Exception e) {
                Log.e(TAG, "Error inspecting active window root: " + e.getMessage());
            } finally {
                try {
                    rootNode.recycle();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Depth-first walk that stops past depth 25, so levels 0 to 25 are visited. Text and content
     * description are checked separately, and a node whose id looks like an address bar has its
     * text evaluated even when isPotentialUrl would reject it, e.g. a "search_box" holding "free
     * jobs".
     */
    private void findAndInspectUrl(AccessibilityNodeInfo node, int depth) {
        if (node == null || depth > 25) return; // Safety depth limit

        String viewId = node.getViewIdResourceName();
        boolean isLikelyUrlBar = false;
        if (viewId != null) {
            String viewIdLower = viewId.toLowerCase(Locale.ROOT);
            // Plain substring matches on the lowercased id, so any id containing "address" or
            // "location" counts, not only browser bars.
            if (viewIdLower.contains("url") || viewIdLower.contains("location") ||
                viewIdLower.contains("address") || viewIdLower.contains("omnibox") ||
                viewIdLower.contains("search_box") || viewIdLower.contains("search_src_text")) {
                isLikelyUrlBar = true;
            }
        }

        CharSequence text = node.getText();
        if (text != null && !text.toString().trim().isEmpty()) {
            String textStr = text.toString().trim();
            if (isLikelyUrlBar || isPotentialUrl(textStr)) {
                evaluateUrl(textStr);
            }
        }

        CharSequence contentDesc = node.getContentDescription();
        if (contentDesc != null && !contentDesc.toString().trim().isEmpty()) {
            String desc = contentDesc.toString().trim();
            if (isLikelyUrlBar || isPotentialUrl(desc)) {
                evaluateUrl(desc);
            }
        }

        int childCount = node.getChildCount();
        for (int i = 0; i < childCount; i++) {
            // Each child from getChild is recycled after its subtree is walked; the node passed in
            // is recycled by the caller.
            AccessibilityNodeInfo child = node.getChild(i);
            if (child != null) {
                findAndInspectUrl(child, depth + 1);
                try {
                    child.recycle();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Accepts trimmed text of 4 to 250 characters with no space that starts with http(s) or
     * contains one of the listed endings; e.g. "jobs-now.xyz/apply" passes on ".xyz", "abc" fails
     * on length and "free job.com" fails on the space.
     */
    private boolean isPotentialUrl(String text) {
        if (text == null) return false;
        text = text.trim();
        if (text.length() < 4 || text.length() > 250) return false;
        if (text.contains(" ")) return false; // URLs have no spaces

        String lower = text.toLowerCase(Locale.ROOT);

        // Ignore normal search strings
        if (lower.contains("google.com/search") || lower.contains("google.co.za/search") ||
            lower.contains("bing.com/search") || lower.contains("yahoo.com/search") ||
            lower.contains("duckduckgo.com") || lower.equals("google.com") || lower.equals("google.co.za")) {
            return false;
        }

        // Check if it looks like a URL or domain
        return lower.startsWith("http://") || lower.startsWith("https://") ||
               lower.contains(".top") || lower.contains(".xyz") || lower.contains(".site") ||
               lower.contains(".icu") || lower.contains(".online") || lower.contains(".club") ||
               lower.contains(".info") || lower.contains(".live") || lower.contains(".click") ||
               lower.contains(".co.za") || lower.contains(".com") || lower.contains(".net") ||
               lower.contains(".org") || lower.contains(".gov.za") || lower.contains("forms.gle") ||
               lower.contains("surveyheart");
    }

    /**
     * Checks one candidate, locally first and remotely only if the local engine does not flag it.
     */
    private void evaluateUrl(String urlText) {
        // This repeats the event-level check because a pop-up can appear while a tree walk is
        // still in progress.
        if (urlText == null || SkelmOverlayBouncer.isOverlayShowing()) return;

        // Normalize URL (strip trailing slashes)
        String normalizedUrl = urlText.toLowerCase(Locale.ROOT).trim();
        if (normalizedUrl.endsWith("/")) {
            normalizedUrl = normalizedUrl.substring(0, normalizedUrl.length() - 1);
        }

        // Skip the same URL within 5 minutes (300,000 ms) of the last alert
        if (normalizedUrl.equals(lastCheckedUrl) && (System.currentTimeMillis() - lastAlertTime < 300000)) {
            return;
        }

        final String checkedUrl = normalizedUrl;

        // --- Step A: Local On-Device Bouncer Check ---
        ThreatCheckResponse localResponse = LocalThreatEngine.checkThreat(normalizedUrl, "url");
        // A local hit sets both throttle fields and shows the pop-up with the text as captured
        // (urlText), not the normalized form.
        if (localResponse != null && localResponse.isThreat) {
            lastCheckedUrl = checkedUrl;
            lastAlertTime = System.currentTimeMillis();
            Log.w(TAG, "WebGuard detected scam link in browser (LOCAL): " + checkedUrl);

            // Alert popup above browser using SkelmOverlayBouncer
            mainHandler.post(() -> {
                SkelmOverlayBouncer.showScamLinkPopup(this, urlText, localResponse);
            });
            return; // Blocked instantly, no network call needed
        }

        // --- Step B: Remote Database Check for Non-Local Links ---
        lastCheckedUrl = checkedUrl; // mark as checked before the remote call

        // The lookup runs asynchronously, and Retrofit delivers its callback on the Android main
        // thread.
        FeedApiClient.getApi().checkThreat(checkedUrl, "url")
                .enqueue(new Callback<ThreatCheckResponse>() {
                    @Override
                    public void onResponse(Call<ThreatCheckResponse> call, Response<ThreatCheckResponse> response) {
                        // A threat needs a successful HTTP status, a non-null body and isThreat
                        // true; safe and failed results leave lastAlertTime unchanged.
                        if (response.isSuccessful() && response.body() != null && response.body().isThreat) {
                            lastAlertTime = System.currentTimeMillis();
                            Log.w(TAG, "WebGuard detected scam link in browser (REMOTE DB): " + checkedUrl);

                            // Alert popup above browser using SkelmOverlayBouncer
                            mainHandler.post(() -> {
                                // The server's body is passed on, so its warningMessage and
                                // reportedCount fill the pop-up; if another pop-up appeared in the
                                // meantime, this one replaces it.
                                SkelmOverlayBouncer.showScamLinkPopup(SkelmWebGuardAccessibilityService.this, urlText, response.body());
                            });
                        }
                    }

                    @Override
                    public void onFailure(Call<ThreatCheckResponse> call, Throwable t) {
                        // A failed lookup is only logged; nothing retries it.
                        Log.e(TAG, "WebGuard remote check failed: " + t.getMessage());
                    }
                });
    }

    @Override
    public void onInterrupt() {
        Log.d(TAG, "SkelmWebGuard interrupted.");
    }
}
