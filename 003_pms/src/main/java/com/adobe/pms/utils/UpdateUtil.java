/*
 * Supports the hotfix update workflow: reading update settings, downloading and parsing the hotfix
 * feed, checking downloads, and preparing and checking a silent install. Feed XML is turned into
 * UpdateInfo objects by convertXmlToUpdateInfo, and filterRelevantUpdates keeps only entries for
 * the running server version with a higher build number. Downloaded files can be checked by MD5
 * checksum and by verifyJarSignature, which validates every entry's signer against trust anchors
 * built once from the JVM cacerts file. Path helpers need the pms.home system property to be set,
 * and resolveJarUnderUpdatesRoot keeps every resolved path inside the hf-updates directory.
 */
package com.adobe.pms.utils;

import com.adobe.pms.Version;
import com.adobe.pms.bean.ProxyInfo;
import com.adobe.pms.bean.UpdateConfig;
import com.adobe.pms.bean.UpdateInfo;
import com.adobe.pms.runtime.ServiceFactory;
import com.adobe.pms.service.exception.PMTRunTimeException;
import com.adobe.pms.settings.GenericSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.CodeSigner;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.xml.parsers.DocumentBuilder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class UpdateUtil {
    private UpdateUtil() {
    }

    /**
     * Returns null when no "default" generic settings exist or they carry no update config.
     * Otherwise it copies the mail config's sender and receiver addresses onto the returned
     * UpdateConfig, changing that object in place.
     */
    public static UpdateConfig getUpdateSettings() {
        GenericSettings genericSettings = ServiceFactory.getConfigService()._getGenericConfigurationData("default");
        UpdateConfig updateConfig = null;
        if (genericSettings != null) {
            String fromMail = genericSettings.getMailconfig().getSenderEmail();
            String toEmail = genericSettings.getMailconfig().getReceiverEmail();
            updateConfig = genericSettings.getUpdateConfig();
            if (updateConfig != null) {
                updateConfig.setFromEmail(fromMail);
                updateConfig.setToEmail(toEmail);
            }
        }
        return updateConfig;

    }

    /**
     * Downloads content from the given url, using the proxy if one is given.
     */
    public static HttpResponse downloadContent(String url, ProxyInfo proxy) {
        if (CommonUtil.isStringEmpty(url)) {
            throw new PMTRunTimeException(
                    "url is empty, unable to download content");
        }
        // The same HttpGet is passed to getHttpClient and then executed, so any proxy setup
        // applied to the request by that helper takes effect. The response is returned whatever
        // its status code, and the caller must read it.
        HttpGet httpGet = new HttpGet(url);
        HttpClient httpClient = CommonUtil.getHttpClient(proxy, httpGet);
        HttpResponse httpResponse = null;
        try {
            httpResponse = httpClient.execute(httpGet);
        } catch (IOException e) {
            // The IOException's cause is not attached; callers only see this message.
            throw new PMTRunTimeException(
                    "Unable to download content. Check update settings or try again.");
        }
        return httpResponse;
    }

    public static List<UpdateInfo> filterRelevantUpdates(
            List<UpdateInfo> availableUpdates) {
        List<UpdateInfo> relevantUpdates = new ArrayList<UpdateInfo>();
        if (availableUpdates == null) {
            return relevantUpdates;
        }
        Integer buildNo = 0;
        Integer currentBuildNo = 0;
        String version = null;
        String currentVersion = Version.getVersion();
        currentBuildNo = Version.getBuildNo();
        // The running version and build are read once before the loop. An update is kept only when
        // its server string equals the running version exactly and its build is strictly higher:
        // with running build 120, builds 121 and 130 are kept and 120 is dropped. A non-numeric
        // build number throws NumberFormatException out of this method.
        for (UpdateInfo update : availableUpdates) {
            buildNo = Integer.valueOf(update.getBuildNo());
            version = update.getServer();
            if (version.equals(currentVersion)
                    && buildNo.intValue() > currentBuildNo.intValue()) {
                relevantUpdates.add(update);
            }
        }
        return relevantUpdates;
    }

    /**
     * Looks up an UpdateInfo in the given list by its id.
     *
     * @param updates the list of updates to search
     * @param id      the id to match
     * @return the matching UpdateInfo, or null if no match (or empty inputs)
     */
    public static UpdateInfo findUpdateById(List<UpdateInfo> updates, String id) {
        if (CommonUtil.isStringEmpty(id) || updates == null) {
            return null;
        }
        for (UpdateInfo update : updates) {
            // Null list entries are skipped, and the first entry whose id matches wins when ids
            // repeat.
            if (update != null && id.equals(update.getId())) {
                return update;
            }
        }
        return null;
    }

    /**
     * Streams the file in 8 KB blocks through MD5 and returns a lowercase hex string.
     * BigInteger(1, hash) reads the digest as a positive number, and %032x pads it back to 32
     * digits, so a digest that starts with byte 0x0a still begins with "0a". A missing file or any
     * read error returns null rather than throwing.
     */
    public static String getChecksum(String filePath) {

        String checksum = null;

        try {
            FileInputStream fis = new FileInputStream(filePath);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] byteArray = new byte[8192];
            int byteCount = 0;
            while ((byteCount = fis.read(byteArray)) != -1) {
                digest.update(byteArray, 0, byteCount);
            }
            fis.close();
            byte[] hash = digest.digest();
            checksum = String.format("%032x", new BigInteger(1, hash));
        } catch (Exception e) {
            // Return null to handled in the calling function;
            checksum = null;
        }
        return checksum;
    }

    /**
     * Key and file names shared by the hotfix install steps: the properties written for the silent
     * installer and the keys read back from its result file.
     */
    public static final String HF_PROPERTIES = "hotfix.properties";
    public static final String INSTALLER_UI = "INSTALLER_UI";
    public static final String USER_INSTALL_DIR = "USER_INSTALL_DIR";
    public static final String UNINSTALL = "uninstall";
    public static final String UNINSTALLER = "uninstaller.jar";
    public static final String AVBL_UPDATES_FILE="availableUpdates.xml";
    public static final String INSTALL_PROPERTIES="installvariables.properties";
    public static final String INSTALL_SUCCESS="INSTALL_SUCCESS";
    /**
     * Tokens may use only letters, digits, dot, underscore and hyphen; isSafeUpdateToken adds
     * explicit checks for separators and "..", which this pattern alone would accept as dots.
     */
    private static final Pattern SAFE_UPDATE_TOKEN = Pattern.compile("^[A-Za-z0-9._-]+$");
    public static String getPMTHome() {
        // Every path helper below builds on this value, so an unset pms.home stops them with a
        // runtime exception instead of producing a relative path.
        String pmtHome = System.getProperty("pms.home");
        if (pmtHome == null) {
            throw new PMTRunTimeException("pms.home is not set");
        }
        return pmtHome;
    }

    public static ProxyInfo getProxyInfoFromUpdateConfig(UpdateConfig updateConfig) {
        ProxyInfo proxy = null;
        // A null proxy-enabled flag counts as disabled, and in that case the method returns null,
        // meaning a direct connection.
        if (updateConfig.getProxyEnabled() != null && updateConfig.getProxyEnabled().booleanValue()) {
            proxy = new ProxyInfo(updateConfig.getProxyHost(), updateConfig.getProxyPort(),
                    updateConfig.getProxyUser(),
                    updateConfig.getProxyPswd());
        }
        return proxy;
    }

    /**
     * Scans the perfmontoolset script under the bin directory for the first line containing
     * RUNTIME_USER= and returns its value with all whitespace and double quotes removed:
     * RUNTIME_USER = "pmt" gives pmt. When no line matches, or the file is missing or unreadable,
     * the result is an empty string.
     */
    private static String getRuntimeUser() {
        String line = null;
        try {
            BufferedReader br = new BufferedReader(new FileReader(getPMTHome() + File.separator + "bin" + File.separator + "perfmontoolset"));
            while ((line = br.readLine()) != null) {
                if (line.contains("RUNTIME_USER=")) {
                    line = line.replaceAll("\\s+", "");
                    line = line.replace("RUNTIME_USER=", "");
                    line = line.replaceAll("\"", "");
                    break;
                }
            }
            br.close();
            // After a full scan without a match readLine has returned null, so it is mapped to the
            // empty string here.
            if (line == null) {
                line = "";
            }
        } catch (FileNotFoundException e) {
            line = "";
        } catch (IOException e) {
            line = "";
        }
        return line;
    }

    /**
     * Writes hf-updates/hotfix.properties, replacing any existing file, with the silent installer
     * UI and pms.home as the install directory. RUNTIME_USER is added only when os.name contains
     * "nix", "nux" or "SunOS". Failures to open or write the file are swallowed, so callers get no
     * signal that the file is missing.
     */
    public static void writeToPropertiesFile() {
        String pmtHome = UpdateUtil.getPMTHome();
        String propertiesFile = pmtHome + File.separator + "hf-updates" + File.separator + HF_PROPERTIES;
        Properties properties = new Properties();
        properties.setProperty(INSTALLER_UI, "silent");
        properties.setProperty(USER_INSTALL_DIR, pmtHome);
        if (System.getProperty("os.name").contains("nix") || System.getProperty("os.name").contains("nux")
                || System.getProperty("os.name").contains("SunOS")) {
            String runuser = getRuntimeUser();
            properties.setProperty("RUNTIME_USER", runuser);
        }
        FileOutputStream fileOut;
        File file = new File(propertiesFile);
        try {
            fileOut = new FileOutputStream(file);
            properties.store(fileOut, "PMT HotFix Properties");
            fileOut.close();
        } catch (FileNotFoundException e) {
            //TODO: Add Logger
        } catch (IOException e) {
            //TODO: Add Logger
        }
    }

    /**
     * Returns false only when the file cannot be read, when INSTALL_SUCCESS is FATAL_ERROR or
     * NONFATAL_ERROR in any letter case, or when the key is absent. An absent key makes
     * getProperty return null, and the resulting exception lands in the catch. Any other value,
     * such as SUCCESS, returns true.
     */
    public static boolean isInstallationSuccessful(String propFilePath) {
        Properties properties = new Properties();
        try (InputStream input = new FileInputStream(propFilePath)) {
            properties.load(input);
            String installSuccess = properties.getProperty(INSTALL_SUCCESS);
            if (installSuccess.equalsIgnoreCase("FATAL_ERROR") || installSuccess.equalsIgnoreCase("NONFATAL_ERROR")) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static String getJavaHome() {
        String pmtHome = getPMTHome();
        String javaHome;
        // Points at the JRE bundled under pms.home. On macOS the bundled JRE uses the
        // Contents/Home bundle layout, and every other OS uses jre/bin/java.
        if(!System.getProperty("os.name").contains("Mac")){
            javaHome = pmtHome + File.separator + "jre" + File.separator + "bin" + File.separator + "java";
        }else
            javaHome = pmtHome + File.separator + "jre/Contents/Home/bin/java";
        return javaHome;
    }


    private static final Logger LOG = LogManager.getLogger(UpdateUtil.class);

    private static final String ADOBE_CN = "CN=Adobe Inc.";
    private static final String ADOBE_CN_LEGACY = "CN=Adobe Systems Incorporated";
    private static final String ADOBE_O = "O=Adobe Inc.";
    private static final String ADOBE_O_LEGACY = "O=Adobe Systems Incorporated";
    private static final String ADOBE_COUNTRY = "C=US";
    /**
     * Matches one signer: jarsigner writes one .SF file and one signature block (.RSA, .DSA or
     * .EC) per signer, so a second signer would raise the count to four.
     */
    private static final int EXPECTED_SIGNATURE_FILE_COUNT = 2;

    /**
     * Holder for the JVM trust store as a trust-anchor set, loaded on first use.
     * Loading failures are thrown, so verification never silently accepts a jar.
     */
    private static final class TrustStore {

        /**
         * Built once, the first time this field is read, using the holder-class idiom. An
         * exception thrown from load or buildTrustAnchors therefore escapes as a
         * class-initialization error on that first read.
         */
        static final Set<TrustAnchor> TRUST_ANCHORS = buildTrustAnchors(load());

        private static KeyStore load() {
            String javaHome = System.getProperty("java.home");
            String cacertsPath = javaHome + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts";

            try (FileInputStream is = new FileInputStream(cacertsPath)) {
                KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                // A null password loads the entries without checking the keystore's integrity,
                // which is enough for reading public certificates.
                ks.load(is, null);
                return ks;
            } catch (Exception e) {
                throw new PMTRunTimeException("Unable to load JVM trust store for jar signature verification.");
            }
        }

        private static Set<TrustAnchor> buildTrustAnchors(KeyStore ks) {
            try {
                Set<TrustAnchor> anchors = new HashSet<>();
                Enumeration<String> aliases = ks.aliases();
                while (aliases.hasMoreElements()) {
                    Certificate cert = ks.getCertificate(aliases.nextElement());
                    if (cert instanceof X509Certificate) {
                        // Only X.509 certificates become anchors, with no name constraints;
                        // entries of other types are ignored.
                        anchors.add(new TrustAnchor((X509Certificate) cert, null));
                    }
                }
                return anchors;
            } catch (KeyStoreException e) {
                throw new PMTRunTimeException("Unable to build trust anchors for jar signature verification.");
            }
        }
    }

    /**
     * Full JAR signing chain: complete structure + every-entry-signed + trusted Adobe cert +
     * anchored to a root from the JVM trust store.
     */
    public static boolean verifyJarSignature(String jarPath) {
        return verifyJarSignature(jarPath, TrustStore.TRUST_ANCHORS);
    }

    /** Mockable entry point: validates a real jar against a supplied trust-anchor set. */
    static boolean verifyJarSignature(String jarPath, Set<TrustAnchor> trustAnchors) {
        if (CommonUtil.isStringEmpty(jarPath)) {
            return false;
        }
        // JarFile opened by path verifies signatures by default, which the digest and signer
        // checks below depend on.
        try (JarFile jarFile = new JarFile(jarPath)) {
            if (jarFile.getManifest() == null) {
                LOG.error("Hotfix jar rejected: unsigned (no manifest) - {}", jarPath);
                return false;
            }
            // Signature files are counted rather than signer-checked, because they are not
            // themselves covered by the signature.
            int signatureFileCount = 0; // excluded for validation purpose,so counting
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                // An entry's code signers are known only after its whole content has been read, so
                // this read must come before the signer check. A digest mismatch throws
                // SecurityException here, and the catch below turns it into false.
                readFully(jarFile, entry);
                if (isSignatureFile(entry.getName())) {
                    signatureFileCount++;
                } else {
                    requireTrustedAdobeSigner(entry, trustAnchors);
                }
            }
            // For a jar signed once the count is two (for example one .SF and one .RSA). Zero,
            // one, or four or more signature files are all rejected.
            if (signatureFileCount != EXPECTED_SIGNATURE_FILE_COUNT) {
                throw new SecurityException("expected exactly " + EXPECTED_SIGNATURE_FILE_COUNT
                        + " signature file(s), found " + signatureFileCount);
            }
            return true;
        } catch (Exception e) {
            LOG.error("Hotfix jar signature verification failed for {} - {}", jarPath, e.getMessage());
            return false;
        }
    }

    /**
     * Discards the bytes; the read is done only for the verification side effects of the JarFile
     * stream.
     */
    private static void readFully(JarFile jarFile, JarEntry entry) throws IOException {

        /*
        Read the entry to let the JarVerifier compute and check the digest against the manifest
         */
        try (InputStream is = jarFile.getInputStream(entry)) {
            byte[] buffer = new byte[8192];
            while (is.read(buffer) != -1) {
                //empty
            }
        }
    }

    private static void requireTrustedAdobeSigner(JarEntry entry, Set<TrustAnchor> trustAnchors) {
        CodeSigner[] signers = entry.getCodeSigners();
        if (signers == null || signers.length == 0) {
            // The manifest holds the digests of the other entries and is covered through the .SF
            // file, so it is the one entry exempt from having a code signer.
            if (entry.getName().equals("META-INF/MANIFEST.MF")) { // The only entry allowed to be unsigned :)
                return;
            }
            throw new SecurityException("unsigned entry: " + entry.getName());
        }
        // Exactly one signer is required per entry; an entry signed by two parties is rejected
        // even if both would pass.
        if (signers.length > 1) {
            throw new SecurityException("entry has more than one signer: " + entry.getName());
        }
        if (!isTrustedAdobeSigner(signers[0], trustAnchors)) {
            throw new SecurityException("entry not signed by a trusted Adobe certificate: " + entry.getName());
        }
    }

    private static boolean isTrustedAdobeSigner(CodeSigner signer, Set<TrustAnchor> trustAnchors) {
        // A CertPath lists the signer's own certificate first, so index 0 is the leaf whose
        // subject is checked. The chain must also validate up to one of the trust anchors.
        List<? extends Certificate> chain = signer.getSignerCertPath().getCertificates();
        X509Certificate leaf = (X509Certificate) chain.get(0);
        return isAdobeCertificate(leaf) && validatesToTrustedRoot(chain, trustAnchors);
    }

    private static boolean validatesToTrustedRoot(List<? extends Certificate> chain, Set<TrustAnchor> trustAnchors) {
        try {
            /*
            CertPathValidator requires the certificate chain WITHOUT the trust anchor in it.
            If the last cert is self-signed, strip it and validate against TrustAnchors.
             */
            List<Certificate> path = new ArrayList<>(chain);
            X509Certificate last = (X509Certificate) path.get(path.size() - 1);
            // Only a self-issued last certificate is removed, and only when it is not the sole
            // certificate. An intermediate-ending chain is passed unchanged, and PKIX must find
            // its issuer among the anchors.
            if (path.size() > 1 && last.getSubjectX500Principal().equals(last.getIssuerX500Principal())) {
                path.remove(path.size() - 1);
            }
            CertPath certPath = CertificateFactory.getInstance("X.509").generateCertPath(path);
            PKIXParameters params = new PKIXParameters(trustAnchors);
            // No CRL or OCSP lookup is done; validity periods are still checked against the
            // current time, because no validation date is set.
            params.setRevocationEnabled(false);
            CertPathValidator.getInstance("PKIX").validate(certPath, params);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Signature block (.SF/.RSA/.DSA/.EC) files under META-INF are counted instead of
     * being checked for signers.
     */
    private static boolean isSignatureFile(String entryName) {
        // The META-INF/ prefix is matched case-sensitively, but the suffix is not:
        // META-INF/SIGNER.sf counts, and lib/X.SF is treated as an ordinary entry that must be
        // signed.
        if (!entryName.startsWith("META-INF/")) {
            return false;
        }
        String upper = entryName.toUpperCase();
        return upper.endsWith(".SF") || upper.endsWith(".RSA") || upper.endsWith(".DSA") || upper.endsWith(".EC");
    }

    private static boolean isAdobeCertificate(X509Certificate cert) {
        // getName() returns the RFC 2253 form, for example "CN=Adobe Inc.,O=Adobe Inc.,C=US".
        // Each of its RDNs must equal an expected name whole; a part of a longer value or of
        // another attribute does not count. Current and legacy CN and O values are accepted in
        // any combination.
        List<String> rdns = new ArrayList<>();
        try {
            for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
                rdns.add(rdn.toString());
            }
        } catch (InvalidNameException e) {
            // A subject that cannot be parsed as an LDAP name is treated as not matching.
            return false;
        }
        // CN, O and C must all be present. Extra RDNs such as OU or L do not prevent a match.
        return (rdns.contains(ADOBE_CN) || rdns.contains(ADOBE_CN_LEGACY))
                && (rdns.contains(ADOBE_O) || rdns.contains(ADOBE_O_LEGACY))
                && rdns.contains(ADOBE_COUNTRY);
    }

    public static boolean isSafeUpdateToken(String updateToken) {
        if (CommonUtil.isStringEmpty(updateToken)) {
            return false;
        }
        // The regex alone would allow "..", so it is rejected here. "a..b" fails, while "hf_1.2-3"
        // passes. The separator checks also reject input before the pattern is tried.
        if (updateToken.contains("/") || updateToken.contains("\\") || updateToken.contains("..")) {
            return false;
        }
        return SAFE_UPDATE_TOKEN.matcher(updateToken).matches();
    }


    /**
     * Builds a path under the canonical hf-updates directory from the token and any child
     * elements, each of which must pass isSafeUpdateToken. Bad input is reported as an
     * IOException. The target need not exist.
     */
    public static String resolveJarUnderUpdatesRoot(String updateToken, String ... childPaths) throws IOException {
        if (!isSafeUpdateToken(updateToken)) {
            throw new IOException("Invalid update token");
        }
        File resolvedFile = null;
        File updatesRoot = new File(getPMTHome() + File.separator + "hf-updates").getCanonicalFile();
        resolvedFile = new File(updatesRoot, updateToken);
        for (String pathElement : childPaths) {
            if (!isSafeUpdateToken(pathElement)) {
                throw new IOException("Invalid update token");
            }
            resolvedFile = new File(resolvedFile, pathElement);
        }

        // Canonicalizing resolves symbolic links before the containment check, so a link pointing
        // outside the root is caught.
        resolvedFile = resolvedFile.getCanonicalFile();
        // Path.startsWith compares whole name elements, so a sibling such as hf-updates2 does not
        // count as inside hf-updates, as a string prefix test would wrongly allow.
        if (!resolvedFile.toPath().startsWith(updatesRoot.toPath())) {
            throw new IOException("Resolved path escapes updates root");
        }
        return resolvedFile.getPath();
    }


    /**
     * Parses the hotfix updates xml into a list of UpdateInfo objects, one per "item" element.
     */
    public static List<UpdateInfo> convertXmlToUpdateInfo(InputStream inp) {

        DocumentBuilder documentBuilder = XMLUtilsFactory.getDocumentBuilder();
        List<UpdateInfo> updateInfos = new ArrayList<UpdateInfo>();
        try {
            // Items are read in document order with getElementsByTagName, which finds "item"
            // elements at any depth. A feed without items gives an empty list, and parse or read
            // errors become a PMTRunTimeException without their cause.
            Document doc = documentBuilder.parse(inp);
            doc.getDocumentElement().normalize();
            NodeList nodeList = doc.getElementsByTagName("item");
            for (int i = 0; i < nodeList.getLength(); i++) {
                updateInfos.add(getUpdateInfo(nodeList.item(i)));
            }
        } catch (SAXException | IOException e) {
            throw new PMTRunTimeException("Unable to read xml document. Check update settings or try again.");
        }
        return updateInfos;
    }


    /**
     * Utility method to form UpdateInfo object from RSS Item
     */
    private static UpdateInfo getUpdateInfo(Node node) {
        UpdateInfo updateInfo = new UpdateInfo();
        // getElementsByTagName returns only elements, so this branch always runs for feed items. A
        // node of any other type would yield an empty UpdateInfo.
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            Element element = (Element) node;
            updateInfo.setBackupDir(CommonUtil.getTagValue(
                    "pmthf_backupdir", element));
            updateInfo.setBuildNo(CommonUtil.getTagValue(
                    "pmthf_buildnumber", element));
            updateInfo.setChecksum(CommonUtil.getTagValue(
                    "pmthf_checksum", element));
            updateInfo.setDescription(CommonUtil.getTagValue(
                    "pmthf_description", element));
            updateInfo.setDownloadLink(CommonUtil.getTagValue(
                    "pmthf_downloadlink", element));
            updateInfo.setFileName(CommonUtil.getTagValue(
                    "short.fileName", element));
            updateInfo.setId(CommonUtil.getTagValue(
                    "pmthf_id", element));
            updateInfo.setInstallDate(CommonUtil.getTagValue(
                    "pmthf_installdate", element));
            updateInfo.setLogLocation(CommonUtil.getTagValue(
                    "pmthf_installlog", element));
            updateInfo.setPubDate(CommonUtil.getTagValue(
                    "pmthf_pubDate", element));
            updateInfo.setServer(CommonUtil.getTagValue(
                    "pmthf_server", element));
            updateInfo.setTechnoteLink(CommonUtil.getTagValue(
                    "pmthf_technotelink", element));
            updateInfo.setTitle(CommonUtil.getTagValue(
                    "pmthf_title", element));
            updateInfo.setType(CommonUtil.getTagValue(
                    "pmthf_type", element));
            updateInfo.setUninstallLocation(CommonUtil.getTagValue(
                    "pmthf_uninstalllocation", element));
            updateInfo.setUpdateLevel(CommonUtil.getTagValue(
                    "pmthf_updatelevel", element));
            // The file name is set twice: pmthf_filename overwrites short.fileName read above, so
            // the later tag wins whenever it is present.
            updateInfo.setFileName(CommonUtil.getTagValue(
                    "pmthf_filename", element));

            // Falls back to the standard RSS description and title tags when the feed-specific
            // tags are empty.
            if (CommonUtil.isStringEmpty(updateInfo.getDescription())) {
                updateInfo.setDescription(CommonUtil.getTagValue(
                        "description", element));
            }

            if (CommonUtil.isStringEmpty(updateInfo.getTitle())) {
                updateInfo.setTitle(CommonUtil.getTagValue(
                        "title", element));
            }
        }
        return updateInfo;
    }

}
