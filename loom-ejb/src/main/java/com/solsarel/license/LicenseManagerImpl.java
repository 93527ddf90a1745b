package com.solsarel.license;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.solsarel.bpm.exceptions.GenericException;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.User;
import com.solsarel.license.dto.License;
import com.solsarel.license.enums.IdentificationTokenType;
import com.solsarel.license.enums.LicenseFeature;
import com.solsarel.license.enums.LicenseStatus;
import com.solsarel.resource.beans.ResourceManager;
import com.solsarel.resource.dao.ResourceDAO;
import com.solsarel.resource.entities.ResourceFolder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.annotation.security.PermitAll;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.EJB;
import javax.ejb.Lock;
import javax.ejb.LockType;
import javax.ejb.Schedule;
import javax.ejb.Singleton;
import javax.sql.DataSource;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.ext.Provider;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.HWDiskStore;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.software.os.OperatingSystem;

/**
 * The license-manager is responsible of keeping track of all available license-information about the
 * portal.
 * An issued license will be installed by accessing the HTTP/POST route {@code /LicenseManager/license}
 * together with the complete license-String.
 * The generation of the identification-token needs to be different for a single-node architecture and for
 * a multi-node architecture. For further details, have a look at the generateIdentificationToken method.
 */
@Provider
@PermitAll
@Path("/LicenseManager")
@Consumes("text/plain")
@Produces("text/plain")
@Singleton
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
public class LicenseManagerImpl implements LicenseManager{
    /**
     * Used both as the config-directory file name and as the resource name in the super-client's
     * folder.
     */
    public static final String LICENSE_FILE_NAME = "license.lic";

    private final Log logger = LogFactory.getLog(LicenseManagerImpl.class);
    private final ObjectMapper MAPPER = new ObjectMapper();
    // The key, under which the license will be cached in the license-cache
    private final String CACHE_KEY = "lic";
    private JWTVerifier VERIFIER = null;

    @EJB
    ResourceManager resourceManager;

    /**
     * Static and built without expiry or size limits, so the single entry under CACHE_KEY stays
     * until it is replaced by installLicense or refreshLicense.
     */
    private static final Cache<String, License> LICENSE_CACHE;

    static {
        LICENSE_CACHE = CacheBuilder.newBuilder()
                .build();
    }

    @EJB
    private IdentityManager identityManager;

    @EJB
    private ResourceDAO resourceDAO;

    @Resource(lookup="java:/doorisPortalDB")
    private DataSource dataSource;

    /**
     * This method initializes the JWT-verifier, that is needed to check on the signature of the given
     * license. The signature should have been signed with the private key, related to the public key below.
     * The algorithm that makes sure, the signature is valid, is {@code RSA}.
     */
    @PostConstruct
    public void init() {
        String publicKeyString = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMS5sEg/YSeyAt/VNjO1i+6EYDaPmiMvczznE41gB9fgSuMeAkkVf7rrZ+XYw+qy1TgVadcPNas7rEziBx52LZ8CAwEAAQ==";
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            X509EncodedKeySpec encPublicKeySpec = new X509EncodedKeySpec(Base64.decodeBase64(publicKeyString));
            RSAPublicKey publicKey = (RSAPublicKey)keyFactory.generatePublic(encPublicKeySpec);

            // Only a public key is given, so this algorithm can verify signatures but not create
            // them.
            Algorithm algorithm = Algorithm.RSA256(publicKey, null);
            VERIFIER = JWT.require(algorithm)
                    .build();
        } catch (Exception ex) {
            logger.error("Could not create license-verifier: " + ex);
        }
    }

    @GET
    @Path("/identificationToken")
    @Override
    @Lock(LockType.READ)
    public String generateIdentificationToken(@QueryParam("type") IdentificationTokenType identificationTokenType)
            throws Exception {
        logger.debug("Generating identification-token for: " + identificationTokenType);
        String idToken = "";
        // A null type matches neither branch and returns an empty, unhashed token.
        if (identificationTokenType == IdentificationTokenType.SINGLE_NODE) {
            SystemInfo systemInfo = new SystemInfo();
            OperatingSystem operatingSystem = systemInfo.getOperatingSystem();
            HardwareAbstractionLayer hardwareAbstractionLayer = systemInfo.getHardware();
            CentralProcessor centralProcessor = hardwareAbstractionLayer.getProcessor();

            // ID-Token-Structure: operating system-manufacturer + processor id + processor identifier + logical
            // processor count + first-disk-model
            idToken += operatingSystem.getManufacturer();
            idToken += centralProcessor.getProcessorID();                       // CPU-ID
            idToken += centralProcessor.getIdentifier();                        // CPU-Family, CPU-Model, CPU-Stepping
            idToken += centralProcessor.getLogicalProcessorCount();

            HWDiskStore[] disks = hardwareAbstractionLayer.getDiskStores();
            // Only the first disk's model counts; with no disks, the token is built without a disk
            // model.
            if (disks != null && disks.length > 0) {
                idToken += disks[0].getModel();
            }
        } else if (identificationTokenType == IdentificationTokenType.MULTI_NODE) {
            // The multi-node token depends only on the JDBC URL and user name, so every node
            // sharing the database produces the same token.
            Connection connection = dataSource.getConnection();
            DatabaseMetaData databaseMetaData = connection.getMetaData();
            idToken += databaseMetaData.getURL();
            idToken += databaseMetaData.getUserName();

            boolean isLocalhostDatabase = true;
            String dbUrl = databaseMetaData.getURL();
            connection.close();

            try {
                // Extract the host name from the connection string and check whether it is a local address
                Pattern pattern = Pattern.compile("(?>\\/\\/|\\@)([^:\\/\\s\\\\;]+)");
                Matcher hostNameMatcher = pattern.matcher(dbUrl);
                // When no host can be extracted, isLocalhostDatabase stays true and the call ends
                // with the local-database exception.
                if(hostNameMatcher.find())
                {
                    InetAddress inetAddress = InetAddress.getByName(hostNameMatcher.group(1));
                    // The check accepts the literal name "localhost" as well as any loopback
                    // address. A resolution failure lands in the catch block and becomes a
                    // GenericException.
                    if (!inetAddress.getHostName().equalsIgnoreCase("localhost") &&
                            !inetAddress.isLoopbackAddress()) {
                        isLocalhostDatabase = false;
                    }
                }
            } catch (Exception e) {
                logger.warn("tried with connection string: " + dbUrl);
                e.printStackTrace();
                throw new GenericException("Multi-node ID-Token could not be created - please call support ");
            }
            if (isLocalhostDatabase){
                throw new GenericException("Multi-node licenses are not available for local databases");
            }
        }

        // We hash the token before sending back.
        if (StringUtils.isNotBlank(idToken)) {
            idToken = DigestUtils.sha256Hex(idToken);
        }
        return idToken;
    }

    @POST
    @Path("/license")
    @Consumes("text/plain")
    @Override
    @Lock(LockType.WRITE)
    public LicenseStatus installLicense(String license) {
        // Only VALID or EXTENSION_PERIOD licenses are stored and cached. Other statuses are
        // returned without touching storage or the cache.
        License fullLicense = parseAndVerifyLicenseString(license);
        if (fullLicense.getLicenseStatus() == LicenseStatus.VALID ||
                fullLicense.getLicenseStatus() == LicenseStatus.EXTENSION_PERIOD) {
            // The license is valid - we need to add it as a resource to the super-client's folder
            Client superClient = identityManager.getSuperClient();
            ResourceFolder resourceFolder = superClient.getResourceFolder();
            if (resourceFolder == null) {
                // Fall back to the root-folder
                try {
                    resourceFolder = resourceManager.getRoot();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Returning null here is the documented case of having no folder to store the
                    // license.
                    return null;
                }
            }

            // We create the resource based on the parsed and verified license-string
            byte[] content = license.getBytes();
            resourceDAO.createResource(LICENSE_FILE_NAME, resourceFolder.getId(), content);

            // And of course we have to update the in-memory license-cache
            LICENSE_CACHE.put(CACHE_KEY, fullLicense);
            User currentUser = identityManager.getCurrentUser();
            logger.info(
                    "User [username -> " + currentUser.getName()
                            + ", id -> " + currentUser.getId() + "] installed new valid license to system: "
                            + fullLicense.getJwtToken());
        }
        return fullLicense.getLicenseStatus();
    }

    @GET
    @Path("/license/expiry")
    @Override
    @Lock(LockType.READ)
    public String getExpiryDateWithExtensionPeriod() {
        String expiryDateString = getStringValue(LicenseFeature.EXPIRY_DATE);
        if (StringUtils.isNotBlank(expiryDateString)) {
            // Requires ISO yyyy-MM-dd text; any other format throws out of this method.
            LocalDate expiryDate = LocalDate.parse(expiryDateString);
            // The extension period is two weeks here, matching parseAndVerifyLicenseString. An
            // expiry on the 1st of a month gives the 15th.
            LocalDate extensionPeriodDate = expiryDate.plusWeeks(2);
            return extensionPeriodDate.toString();
        }
        return "-";
    }

    @GET
    @Path("/license")
    @Override
    @Lock(LockType.READ)
    public LicenseStatus getCurrentLicenseStatus() {
        return getCurrentLicense().getLicenseStatus();
    }

    @Override
    @Lock(LockType.READ)
    public String getStringValue(LicenseFeature licenseFeature) {
        License license = getCurrentLicense();
        if (license != null && license.getDecodedLicense() != null) {
            // The claim name is the enum's toString value, and a missing claim is reported through
            // isNull.
            Claim claim = license.getDecodedLicense().getClaim(licenseFeature.toString());
            if (claim != null && !claim.isNull()) {
                return claim.asString();
            }
        }
        return null;
    }

    @Override
    @Lock(LockType.READ)
    public Integer getIntValue(LicenseFeature licenseFeature) {
        License license = getCurrentLicense();
        if (license != null && license.getDecodedLicense() != null) {
            Claim claim = license.getDecodedLicense().getClaim(licenseFeature.toString());
            if (claim != null && !claim.isNull()) {
                return claim.asInt();
            }
        }
        return null;
    }

    @Override
    @Lock(LockType.READ)
    public Boolean getBooleanValue(LicenseFeature licenseFeature) {
        License license = getCurrentLicense();
        if (license != null && license.getDecodedLicense() != null) {
            Claim claim = license.getDecodedLicense().getClaim(licenseFeature.toString());
            if (claim != null && !claim.isNull()) {
                return claim.asBoolean();
            }
        }
        return null;
    }

    /* -------------------------------------------- INTERNAL METHODS ------------------------------------------- */

    /**
     * Checks, whether the id-token, given from the license, is valid for the current node.
     * See {@code generateIdentificationToken} for further information.
     *
     * @param license The license, being matched to the current node.
     * @return False, iff the claimed type of id-token could not be extracted from the license or the
     *         id-token claim is missing.
     *         False also means, that the found id-token does not match the generated id-token. This could for
     *         example be due to a wrong used id-token-type for a single-node or multi-node architecture or even
     *         a complete different license that does not match to this portal at all.
     *         True, if the given id-token and the generated id-token are the same.
     */
    private boolean checkIdToken(DecodedJWT license) {
        String licenseIdToken = license.getClaim(LicenseFeature.IDENTIFICATION_TOKEN.toString()).asString();
        if (StringUtils.isBlank(licenseIdToken)) {
            return false;
        }

        String licenseIdTokenType = license.getClaim(LicenseFeature.IDENTIFICATION_TOKEN_TYPE.toString()).asString();
        if (StringUtils.isBlank(licenseIdTokenType)) {
            return false;
        }

        IdentificationTokenType identificationTokenType = IdentificationTokenType.fromString(licenseIdTokenType);
        if (identificationTokenType == null) {
            return false;
        }

        String currentIdToken = null;
        try {
            // The token is regenerated for the type the license names. For a multi-node license
            // this opens a database connection on every verification.
            currentIdToken = generateIdentificationToken(identificationTokenType);
        } catch (Exception e) {
            logger.warn("Could not generate a valid identification-token: " + e);
            e.printStackTrace();
        }
        if (StringUtils.isBlank(currentIdToken)) {
            // Without an identification-token of this node the license can not match
            return false;
        }

        return currentIdToken.equals(licenseIdToken);
    }

    /**
     * Load the current license for this node, either from the cache or by refreshing it.
     *
     * @return The current license for this node. See {@link License} and {@link LicenseStatus}
     */
    private License getCurrentLicense() {
        // Since entries never expire, a miss only happens before the first install or refresh.
        License license = LICENSE_CACHE.getIfPresent(CACHE_KEY);
        if (license != null) {
            return license;
        }

        return refreshLicense();
    }

    @Override
    @Lock(LockType.WRITE)
    @Schedule(minute = "*/5", hour = "*", persistent = false)
    public License refreshLicense() {
        logger.info("License cache expired - refresh called");
        License license = null;
        String licenseString = null;

        // A readable file in the server config directory takes precedence over the stored
        // resource.
        File licenseFile = new File(
                System.getProperty("jboss.server.config.dir") + "/" + LICENSE_FILE_NAME
        );

        if (licenseFile.exists() && licenseFile.canRead()){
            try {
                // A read failure leaves licenseString null, so the result becomes NO_LICENSE.
                licenseString = FileUtils.readFileToString(licenseFile);
            } catch (IOException e) {
                logger.debug("Error while loading license file from JBoss folder: ", e);
            }
        } else {
            // Try to fetch the complete License file-content
            String[] path = {LICENSE_FILE_NAME};
            Client superClient = identityManager.getSuperClient();
            if (superClient != null) {
                ResourceFolder resourceFolder = superClient.getResourceFolder();
                // Only the super-client's own folder is searched.
                com.solsarel.resource.entities.Resource resourceLicenseFile = resourceDAO.lookup(resourceFolder, path);
                if (resourceLicenseFile != null) {
                    licenseString = new String(resourceLicenseFile.getContent());
                }
            }
        }

        // Even though the absence of a license is not based on an exception case, we still need to notify
        // the system about it by storing a license with the status NO_LICENSE.
        if(StringUtils.isBlank(licenseString)) {
            license = new License(null, LicenseStatus.NO_LICENSE, null, null);
        } else {
            license = parseAndVerifyLicenseString(licenseString);
        }

        // The result is cached regardless of whether a valid license was found
        LICENSE_CACHE.put(CACHE_KEY, license);
        return license;
    }

    private License parseAndVerifyLicenseString(String license) {
        try {
            JsonNode root = MAPPER.readTree(license);
            // Expected input shape: {"algorithm": ..., "license": {...}, "signature": ...}. A
            // missing field throws and ends as INVALID. The "license" node is re-serialized by
            // Jackson, so the signature has to cover that compact form.
            String licenseJson = root.get("license").toString();
            StringBuilder token = new StringBuilder();
            // The "algorithm" text is used verbatim as the JWT header segment.
            token.append(root.get("algorithm").asText());
            token.append(".");
            token.append(
                    Base64.encodeBase64URLSafeString(licenseJson.getBytes(StandardCharsets.UTF_8))
            );
            token.append(".");
            token.append(root.get("signature").asText());
            logger.trace("Build JWT-Token from given JSON: " + token.toString());

            // We cannot differentiate between the types of verification-errors, so any failure results in an
            // invalid license
            DecodedJWT decodedLicense = VERIFIER.verify(token.toString());

            // Attention - the value is not even parsed/read if there is no corresponding claim.
            // So we have to check for the existence first.
            boolean noIdTokenCheck = false;
            if (!decodedLicense.getClaim(LicenseFeature.NO_ID_TOKEN_CHECK.toString()).isNull()) {
                noIdTokenCheck = decodedLicense.getClaim(LicenseFeature.NO_ID_TOKEN_CHECK.toString()).asBoolean();
            }
            // Compares the given id-token to the generated one if the 'noIdTokenCheck' feature is not on
            if (!noIdTokenCheck && !checkIdToken(decodedLicense)) {
                // INVALID results carry neither the raw string, the claims nor the token, so the
                // feature getters return null for them.
                return new License(null, LicenseStatus.INVALID, null, null);
            }

            String expiryDateString = decodedLicense.getClaim(LicenseFeature.EXPIRY_DATE.toString()).asString();
            if (StringUtils.isBlank(expiryDateString)) {
                return new License(null, LicenseStatus.INVALID, null, null);
            }

            // Check whether the license has expired or is within the extension period
            LocalDate expiryDate = LocalDate.parse(expiryDateString);
            LocalDate extensionPeriodDate = expiryDate.plusWeeks(2);
            LocalDate now = LocalDate.now();
            // The comparisons are strict. For an expiry on day D: D is VALID, D+1 through D+14 is
            // EXTENSION_PERIOD, and D+15 onward is EXPIRED.
            if (now.isAfter(extensionPeriodDate)) {
                return new License(license, LicenseStatus.EXPIRED, decodedLicense, token.toString());
            } else if (now.isAfter(expiryDate)) {
                return new License(license, LicenseStatus.EXTENSION_PERIOD, decodedLicense, token.toString());
            }

            return new License(license, LicenseStatus.VALID, decodedLicense, token.toString());
        } catch (Exception ex) {
            logger.debug("Decoding and verifying license resulted in error: ", ex);
            return new License(null, LicenseStatus.INVALID, null, null);
        }
    }
}
