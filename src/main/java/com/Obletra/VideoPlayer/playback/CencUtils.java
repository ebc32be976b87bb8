/*
 * Static helpers for setting up protected playback, with no fields and no state kept between
 * calls. createEncryptedLicenseToken builds a small JSON text from a product id, a portal id and
 * the current UTC time. It then runs getUtcTimestamp, parsePublicKey and encryptRsa in that order
 * and returns the result Base64 encoded. formatMarlinLicenseUrl needs that token as input, so the
 * token must be built first. Other helpers map a security-level string to a number, build a user
 * agent, inspect a manifest or a player for protected, subtitle and audio tracks, and test a URL's
 * path suffix.
 */
package com.Obletra.VideoPlayer.playback;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.Obletra.VideoPlayer.Logger;
import com.a.a.a.h_2;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class CencUtils {
    /**
     * Maps the string that b("securityLevel") returns to 1 for "L1" and to 3 for "L3". Any other
     * string, or a null manager, leaves -1. The match is case-sensitive, so "l1" also gives -1.
     */
    protected static int getSecurityLevel(com.a.a.a.d.i drmSessionManager)
    {
        int securityLevel = -1;
        if (drmSessionManager != null) {
            String secLevel = drmSessionManager.b("securityLevel");
            if(secLevel.equals("L1"))
                securityLevel = 1;
            else if(secLevel.equals("L3"))
                securityLevel = 3;
        }

        return securityLevel;
    }

    // Returns the current UTC time in ISO 8601 format.
    private static String getUtcTimestamp() {

        // SimpleDateFormat is not thread-safe, so each call gets a fresh instance. Locale.US keeps
        // the digits ASCII whatever the device locale is.
        SimpleDateFormat iso8601Format = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // The pattern ends in a literal Z, so the formatter must run in UTC. In the device zone, a
        // clock reading 14:05 in UTC+2 would be written as 14:05:00.000Z instead of 12:05:00.000Z.
        iso8601Format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return iso8601Format.format(new Date());
    }

    /**
     * Gives "<applicationName>/<versionName> (Linux;Android <release>) " followed by a fixed
     * library tag. For example, "App" at version 2.1 on Android 9 starts "App/2.1 (Linux;Android
     * 9) ".
     */
    protected static String getUserAgent(Context context, String applicationName) {
        String versionName;
        try {
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, "?" fills the version slot, so the string keeps its
            // shape.
            versionName = "?";
        }
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE
                + ") " + "ExoPlayerLib/1.5.14";
    }

    /**
     * Creates the encrypted license token.
     * @return The encrypted license token Base64 encoded or null if an exception was thrown.
     */
    public static String createEncryptedLicenseToken(String productId, String portalId) {
        String encryptedLicenseToken = null;

        // Values are inserted by String.format with no escaping. A null id becomes the text null
        // inside the quotes.
        String licenseTokenPlainText = String.format("{\"ProductNumber\": \"%s\"," +
                "\"PortalId\": \"%s\"," +
                "\"TimeStamp\": \"%s\"}", productId, portalId, getUtcTimestamp());

        try {
            // PKCS#1 v1.5 padding limits the plaintext to the key's byte length minus 11. A longer
            // JSON text makes doFinal throw, the catch below handles it, and the method returns
            // null. The padding is randomized, so two calls never give the same bytes.
            byte[] encryptedTokenBytes = CencUtils.encryptRsa(licenseTokenPlainText,
                    parsePublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA5d4vHlm5Ib441eosfSfPTUZbz748jBqukB67y6nQDaXArKS2WSHSTc8S8mwhaGeFm6LpiIaV4Rb9UrbwL70r3oFzhi3LhAJKb0afF7TzQjdTb8CNwal4p1hZa06iXWNAk8ZksjnlU3xYbvHrDUsADDEeLAtFqs7Fi1ZCpRjybgNXtRna5XbwbBiwLu8llrJU7r2pe+eaF4S3IrWyMjcxINUwvIp7CBwtVskDDoqTYgcERawaDQyyBuYHw/OYDzOXf09aa6aefIJUIrvduOAKH6fJBfkRwKg2GrneDknhRbrXPzR0VdRJ/voni1a2k3pUejAUUCmyg+Ic2kJMM1uGTQIDAQAB"),
                    Cipher.getInstance("RSA/ECB/PKCS1Padding"));

            // NO_WRAP keeps the Base64 text on one line, since the token is later placed into a
            // URL.
            encryptedLicenseToken = Base64.encodeToString(encryptedTokenBytes, Base64.NO_WRAP);
        } catch (Exception exception) {
            // Any failure ends here: bad key bytes, a missing algorithm or an oversized payload.
            // It is logged, and encryptedLicenseToken stays null.
            String errorMessage = String.format("Could not create encrypted license token. Exception: %s", exception.toString());
            Logger.error("CencUtils", errorMessage);
        }
        return encryptedLicenseToken;
    }


    /**
     * Format the Marlin license url.
     *
     * @param marlinLicenseUrl        The Marlin license url
     * @param encryptedLicenseToken   The encrypted license token
     * @param contentUrl              The content url to stream
     * @return String instance of the Marlin license url, or null if data is missing or encoding fails
     */
    public static String formatMarlinLicenseUrl(String marlinLicenseUrl, String encryptedLicenseToken, String contentUrl) {
        Logger.verbose("CencUtils", "formatMarlinLicenseUrl() called with: " + "marlinLicenseUrl = [" + marlinLicenseUrl + "], encryptedLicenseToken = [" + encryptedLicenseToken + "], contentUrl = [" + contentUrl + "]");
        String marlinUrl = null;
        // TextUtils.isEmpty treats null and "" alike, so any one of the three inputs missing or
        // empty gives a null result.
        if (!TextUtils.isEmpty(marlinLicenseUrl) && !TextUtils.isEmpty(encryptedLicenseToken) && !TextUtils.isEmpty(contentUrl)) {
            try {
                // The result has the shape "<licenseUrl>/<token>#<encoded content url>". For
                // example, "L", "T" and "a b?c=1" give "L/T#a+b%3Fc%3D1", because URLEncoder
                // writes a space as +.
                marlinUrl = String.format("%s/%s#%s", marlinLicenseUrl, encryptedLicenseToken, URLEncoder.encode(contentUrl, "utf-8"));
            } catch (UnsupportedEncodingException e) {
                Logger.error("CencUtils", "Could not format Marlin url. marlinLicenseUrl = [" + marlinLicenseUrl + "], encryptedLicenseToken = [" + encryptedLicenseToken + "], contentUrl = [" + contentUrl + "]" + " exception: " + e);
                // Every Java platform must support UTF-8, so this branch is not expected to run.
                // If it does, it returns null.
                return marlinUrl;
            }
            Logger.debug("CencUtils", "formatMarlinLicenseUrl() returned: " + marlinUrl);
        } else {
            Logger.info("CencUtils", "formatMarlinLicenseUrl() returned: null. Missing required data. marlinLicenseUrl = [" + marlinLicenseUrl + "], encryptedLicenseToken = [" + encryptedLicenseToken + "], contentUrl = [" + contentUrl + "]");
        }
        return marlinUrl;
    }

    /**
     * Returns true as soon as any adaptation set in any period reports true from a(). A manifest
     * with no sets gives false.
     */
    public static boolean hasProtectedTrack(com.a.a.a.c.a.d manifest) {
        boolean result = false;
        if (manifest.b() > 0) {
            for(int i = 0; i < manifest.b(); i++) {
                com.a.a.a.c.a.f period = manifest.a(i);
                if (period.c != null && !period.c.isEmpty()) {
                    for(com.a.a.a.c.a.a_2 adaptationSet : period.c) {
                        if(adaptationSet.a()) {
                            return true;
                        }
                    }
                }
            }
        }
        return result;
    }

    public static boolean hasSubtitles(h_2 player) {
        boolean result = false;
        // A null player gives false instead of throwing. Otherwise a(2) must report at least one
        // for true.
        if (player != null && player.a(2) >= 1) {
            result = true;
            Logger.verbose("CencUtils", "hasSubtitles() returned: " + true);
        } else {
            Logger.verbose("CencUtils", "hasSubtitles() returned: " + false);
        }
        return result;
    }

    /**
     * Determines if the provided player has audio tracks in more than one language.
     */
    public static boolean hasMultipleAudioLanguages(h_2 player) {
        boolean hasMultipleAudioLanguages = false;
        // Track type 1 is checked, and at least two tracks with distinct languages are needed.
        // Two tracks sharing a language give false.
        if (player != null && player.a(1) > 1) {
            Set<String> languages = new HashSet<>();
            for (int i = 0; i < player.a(1); i++) {
                // The u of each track goes into a set, so repeated values collapse. A null u
                // counts as one distinct value, so tracks with "en" and null give true.
                languages.add(player.a(1, i).u);
            }

            if (languages.size() > 1) {
                hasMultipleAudioLanguages = true;
            }
        }

        return hasMultipleAudioLanguages;
    }


    public static boolean isDashManifest(String urlString) {
        // Only the part before the first "?" is tested, case-insensitively. So "x/A.MPD?t=1" gives
        // true.
        String rootUrl = urlString.split("\\?")[0];
        return rootUrl.toLowerCase(Locale.US).endsWith("mpd");
    }

    /**
     * Encrypts the whole UTF-8 text in a single doFinal, so it must fit in one RSA block. init
     * resets the given cipher on every call.
     */
    private static byte[] encryptRsa(String text, PublicKey publicKey, Cipher cipher) throws UnsupportedEncodingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {

        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipher.doFinal(text.getBytes("utf-8"));
    }

    /**
     * Expects Base64 of a DER X.509 public key structure. Bad Base64 makes Base64.decode throw
     * IllegalArgumentException. Bytes that are not an RSA public key make generatePublic throw
     * InvalidKeySpecException.
     */
    private static PublicKey parsePublicKey(String key) throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);

        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(x509KeySpec);
    }

}
