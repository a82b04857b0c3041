/*
 * Decides offline whether a link or an app package matches a fixed set of job-scam rules,
 * returning a filled ThreatCheckResponse on a match and null otherwise. checkThreat lowercases and
 * trims the input, guesses whether it is a package name or a URL, and hands the lowercased text to
 * checkPackageThreat or checkUrlThreat. checkAppThreat is a separate entry point that also checks
 * an app's display name. Every match goes through buildThreat, so all results are marked as
 * threats and carry the same source tag. Nothing is cached or shared between calls.
 */
package com.valrarix.intern;

import android.net.Uri;

import java.util.Locale;

public class LocalThreatEngine {

    /**
     * A null or blank input yields null, which callers treat as no threat. The type decides first,
     * ignoring case: "package" forces the package rules and "url" forces the URL rules. With any
     * other type, the text counts as a package only when no URL sign is found and it starts with
     * "com." or "za." or contains ".apk". For example, "com.scam.app" has no slash and no listed
     * suffix, so it goes to the package rules. "jobs.example.com" ends in ".com" and goes to the
     * URL rules.
     */
    public static ThreatCheckResponse checkThreat(String input, String type) {
        if (input == null || input.trim().isEmpty()) return null;
        String target = input.toLowerCase(Locale.ROOT).trim();

        boolean looksLikeUrl = target.startsWith("http://") || target.startsWith("https://") || target.contains("/") || target.endsWith(".top") || target.endsWith(".xyz") || target.endsWith(".site") || target.endsWith(".online") || target.endsWith(".club") || target.endsWith(".co.za") || target.endsWith(".com") || target.endsWith(".org");
        boolean isPackage = "package".equalsIgnoreCase(type) || (!"url".equalsIgnoreCase(type) && !looksLikeUrl && (target.startsWith("com.") || target.startsWith("za.") || target.contains(".apk")));

        if (isPackage) {
            return checkPackageThreat(target);
        }
        // Both forms are passed on. The lowercased text is used for matching, and the original
        // text fills the target and domain stored in a result.
        return checkUrlThreat(target, input);
    }

    private static ThreatCheckResponse checkUrlThreat(String lowerUrl, String originalUrl) {
        // The host is taken from the lowercased text, so the allowlist and isOnDomain compare
        // lowercase names.
        String domain = extractDomain(lowerUrl);

        // WHITELIST: Bypass safe official platform domains
        if (domain.equals("google.com") || domain.endsWith(".google.com") || domain.equals("google.co.za") || domain.endsWith(".google.co.za") ||
                domain.equals("whatsapp.com") || domain.endsWith(".whatsapp.com") ||
                domain.equals("facebook.com") || domain.endsWith(".facebook.com") ||
                domain.equals("instagram.com") || domain.endsWith(".instagram.com") ||
                domain.equals("linkedin.com") || domain.endsWith(".linkedin.com") ||
                domain.equals("twitter.com") || domain.equals("x.com") ||
                domain.equals("youtube.com") || domain.endsWith(".youtube.com") ||
                domain.equals("pnet.co.za") || domain.equals("careers24.com") ||
                domain.equals("indeed.com") || domain.equals("jobmail.co.za")) {
            return null;
        }

        // Shoprite Learnerships
        if (lowerUrl.contains("shoprite-learnerships") || (lowerUrl.contains("shoprite") && (lowerUrl.contains("learnership") || lowerUrl.contains(".top") || lowerUrl.contains(".xyz") || lowerUrl.contains("apply")))) {
            return buildThreat("URL", originalUrl, extractDomain(originalUrl), "Fake Shoprite Learnership Portal", "Fake Learnership", "CRITICAL", "This link is a known fake job website. Do not enter your ID number or pay any registration fees.", 52);
        }

        // SASSA Grants / Identity Theft
        if (lowerUrl.contains("sassa-grants") || lowerUrl.contains("sassa-careers") || (lowerUrl.contains("sassa") && (lowerUrl.contains("grant") || lowerUrl.contains("checker") || lowerUrl.contains("portal") || lowerUrl.contains("jobs")) && !isOnDomain(domain, "sassa.gov.za"))) {
            return buildThreat("URL", originalUrl, extractDomain(originalUrl), "Phishing SASSA Grant / Job Portal", "Identity Theft Phishing", "CRITICAL", "This link is a fake portal reported for grant and job fraud. Do not submit your details.", 89);
        }

        // Transnet Recruitment
        if (lowerUrl.contains("transnet-vacancies") || lowerUrl.contains("transnet-careers") || (lowerUrl.contains("transnet") && (lowerUrl.contains("job") || lowerUrl.contains("vacancy") || lowerUrl.contains(".site") || lowerUrl.contains(".xyz")) && !isOnDomain(domain, "transnet.net"))) {
            return buildThreat("URL", originalUrl, extractDomain(originalUrl), "Fake Transnet Recruitment Portal", "Advance Fee Scam", "CRITICAL", "Fake Transnet vacancy site. Scammers charge fake medical examination fees. Do not pay any money.", 37);
        }

        // Capitec Careers Fraud
        if (lowerUrl.contains("capitec-careers") || (lowerUrl.contains("capitec") && lowerUrl.contains("job") && !isOnDomain(domain, "capitecbank.co.za"))) {
            return buildThreat("URL", originalUrl, extractDomain(originalUrl), "Fake Capitec Banking Recruitment", "Financial Fraud", "CRITICAL", "Impersonating Capitec Bank careers. Do not provide your banking PIN or personal details.", 41);
        }

        // Eskom Vacancies
        if (lowerUrl.contains("eskom-careers") || (lowerUrl.contains("eskom") && lowerUrl.contains("vacancy") && !isOnDomain(domain, "eskom.co.za"))) {
            return buildThreat("URL", originalUrl, extractDomain(originalUrl), "Fake Eskom Learnership Scheme", "Fake Learnership", "CRITICAL", "Fake Eskom recruitment website. Scammers demand upfront registration payments.", 29);
        }

        // Post Office Recruitment Scam
        if (lowerUrl.contains("postoffice-jobs") || (lowerUrl.contains("postoffice") && lowerUrl.contains("job") && !isOnDomain(domain, "postoffice.co.za"))) {
            return buildThreat("URL", originalUrl, extractDomain(originalUrl), "Fake Post Office Hiring Scam", "Job Scam", "CRITICAL", "This website is a fake job advertisement designed to collect personal documents and ID copies.", 34);
        }

        // Standard suspicious domains
        if ((lowerUrl.endsWith(".top") || lowerUrl.endsWith(".xyz") || lowerUrl.endsWith(".site") || lowerUrl.endsWith(".online") || lowerUrl.contains(".top/") || lowerUrl.contains(".xyz/")) &&
                (lowerUrl.contains("job") || lowerUrl.contains("vacancy") || lowerUrl.contains("learnership") || lowerUrl.contains("internship") || lowerUrl.contains("career"))) {
            return buildThreat("URL", originalUrl, extractDomain(originalUrl), "Suspicious Unverified Job Domain", "Unverified Domain", "HIGH", "This link uses an unverified domain commonly used in fraudulent job ads. Proceed with caution.", 19);
        }

        // Null here means no local rule matched, and the bouncer then asks the remote service.
        return null;
    }

    /**
     * Unlike checkThreat, this always runs the package rules on the package name, and falls back
     * to display-name keywords only when those rules find nothing. Messages use the display name,
     * or the package name when the display name is null or empty.
     */
    public static ThreatCheckResponse checkAppThreat(String packageName, String appName) {
        if (packageName == null || packageName.trim().isEmpty()) return null;
        String lowerPkg = packageName.toLowerCase(Locale.ROOT).trim();
        String lowerName = appName != null ? appName.toLowerCase(Locale.ROOT).trim() : "";
        String name = (appName != null && !appName.isEmpty()) ? appName : packageName;

        ThreatCheckResponse packageThreat = checkPackageThreat(lowerPkg);
        if (packageThreat != null) {
            // The package rule's generic alert text is replaced with one naming the app, so it
            // reads the same as a name-based match.
            packageThreat.warningMessage = "The app '" + name + "' is reported as a fake job scam. Uninstall it to keep your details safe.";
            return packageThreat;
        }

        if (!lowerName.isEmpty()) {
            // The keywords are matched in the lowercased display name only. Only the sassa clause
            // exempts an exact package name.
            boolean isFake = (lowerName.contains("shoprite") && (lowerName.contains("learnership") || lowerName.contains("job") || lowerName.contains("vacancy"))) ||
                    (lowerName.contains("sassa") && (lowerName.contains("grant") || lowerName.contains("checker") || lowerName.contains("job") || lowerName.contains("status")) && !lowerPkg.equals("za.gov.sassa")) ||
                    (lowerName.contains("transnet") && (lowerName.contains("job") || lowerName.contains("vacancy") || lowerName.contains("careers"))) ||
                    (lowerName.contains("eskom") && (lowerName.contains("job") || lowerName.contains("vacancy") || lowerName.contains("learnership"))) ||
                    lowerName.contains("fake job") || lowerName.contains("job scam") || lowerName.contains("pay to work") ||
                    lowerName.contains("sa job finder scam") || lowerName.contains("all south african job") || lowerName.contains("vendaeye") || lowerName.contains("instant job hire") || lowerName.contains("unregistered learnership");
            if (isFake) {
                return buildThreat("PACKAGE", packageName, packageName, "Fake Job App: " + name, "Job Scam", "CRITICAL", "The app '" + name + "' is reported as a fake job scam. Uninstall it to keep your details safe.", 58);
            }
        }

        return null;
    }

    /**
     * Expects text that is already lowercased and trimmed, which both callers provide. Because of
     * the prefix gate, a name without one of these starts, ".apk" or the last listed substring is
     * never flagged, even if it contains a listed keyword.
     */
    private static ThreatCheckResponse checkPackageThreat(String lowerPkg) {
        if (lowerPkg.startsWith("com.") || lowerPkg.startsWith("za.") || lowerPkg.startsWith("org.") || lowerPkg.startsWith("net.") || lowerPkg.contains(".apk") || lowerPkg.contains(".vendaeye")) {
            // Several clauses overlap; for example, anything containing "com.fake.job" also
            // contains "fake.job". Since the result is the same whichever clause matches, their
            // order does not matter. Only the exact package "za.gov.sassa" escapes the grant
            // clause, so "za.gov.sassa.grant" still matches.
            boolean isFake = lowerPkg.contains("com.fake.sassa.jobs") ||
                    lowerPkg.contains("com.shoprite.learnerships") ||
                    lowerPkg.contains("com.sassa.grant.checker") ||
                    lowerPkg.contains("com.skelm.mining") ||
                    lowerPkg.contains("com.sa.jobfinder.scam") ||
                    lowerPkg.contains("com.fake.job") ||
                    lowerPkg.contains("com.scam.job") ||
                    lowerPkg.contains("com.scam.app") ||
                    lowerPkg.contains("com.pimpa.vendaeye") ||
                    lowerPkg.contains("vendaeye") ||
                    (lowerPkg.contains("sassa") && lowerPkg.contains("grant") && !lowerPkg.equals("za.gov.sassa")) ||
                    (lowerPkg.contains("com.") && lowerPkg.contains("shoprite") && (lowerPkg.contains("job") || lowerPkg.contains("learnership"))) ||
                    (lowerPkg.contains("com.") && lowerPkg.contains("transnet") && lowerPkg.contains("job")) ||
                    lowerPkg.contains("fake.job") || lowerPkg.contains("scam.app");

            if (isFake) {
                // The alert prefix in this message is the one showScamAlert strips before display.
                return buildThreat("PACKAGE", lowerPkg, lowerPkg, "Malicious Fake Job App", "Fake Job Scam App", "CRITICAL", "SKELM ALERT: The app you just downloaded is linked to fake job scams. It will steal your data. Uninstall now.", 64);
            }
        }
        return null;
    }

    /**
     * Every result built here has success and isThreat set and carries this engine's source tag.
     * Callers such as checkAppThreat may still overwrite warningMessage afterwards.
     */
    private static ThreatCheckResponse buildThreat(String type, String target, String domain, String threatName, String threatCategory, String riskLevel, String warningMessage, int reportedCount) {
        ThreatCheckResponse tc = new ThreatCheckResponse();
        tc.success = true;
        tc.isThreat = true;
        tc.type = type;
        tc.target = target;
        tc.domain = domain;
        tc.threatName = threatName;
        tc.category = threatCategory;
        tc.riskLevel = riskLevel;
        tc.warningMessage = warningMessage;
        tc.reportedCount = reportedCount;
        tc.source = "SKELM_LOCAL_SECURITY_ENGINE";
        return tc;
    }

    /** Whether the host is the official domain or one of its subdomains. */
    private static boolean isOnDomain(String domain, String official) {
        // The dot in the suffix keeps a look-alike host from passing. With official
        // "example.co.za", "jobs.example.co.za" passes but "badexample.co.za" does not.
        return domain.equals(official) || domain.endsWith("." + official);
    }

    private static String extractDomain(String url) {
        try {
            String target = url;
            if (!target.startsWith("http://") && !target.startsWith("https://")) {
                target = "http://" + target;
            }
            Uri uri = Uri.parse(target);
            String host = uri.getHost();
            if (host != null && !host.isEmpty()) {
                return host;
            }
        } catch (Exception ignored) {
        }
        // When no host can be found, the whole input is returned, so the allowlist then compares
        // against the full text.
        return url;
    }
}
