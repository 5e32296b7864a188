/*
 * Keeps a shared secret and an access level for each device, and uses them both to issue
 * authentication tokens and to verify them. Callers get a token through getTokenForDevice or
 * getTokenForInternalRoute. When no stored record is good enough, getDeviceRecord negotiates a new
 * one with the remote auth daemon, and authorize is the answering side of that exchange.
 * checkToken later recomputes a received token's HMAC from the stored secret and checks its nonce
 * through the shared NonceManager. Records sit in a concurrent in-memory map that is loaded from
 * the storage provider at construction, and changes made here are written back to storage on a
 * worker thread.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.core.platform.AuthenticationFeatures;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.internal.feature.GuestAccountInfoProvider;
import com.amazon.whisperlink.platform.AccountInfoProvider;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.platform.authentication.DeviceAuthenticationRecord;
import com.amazon.whisperlink.platform.feature.AmazonAccessLevel;
import com.amazon.whisperlink.service.AuthDaemonExternal;
import com.amazon.whisperlink.service.AuthParameters;
import com.amazon.whisperlink.service.AuthResult;
import com.amazon.whisperlink.service.AuthResultCode;
import com.amazon.whisperlink.service.AuthToken;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.ReturnAuthParameters;
import com.amazon.whisperlink.transport.AuthorizationException;
import com.amazon.whisperlink.transport.EncryptionException;
import com.amazon.whisperlink.transport.NonceException;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;
import com.amazon.whisperlink.util.AuthenticationUtil;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.EncryptionUtil;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.thrift.TException;

public class AuthenticationData {
    private static final String TAG = "AuthenticationData";
    /**
     * Fixed HMAC key that both ends use for guest-level proofs. A guest proof is bound only to the
     * two transport public keys and a nonce, not to any account data.
     */
    private static final String GUEST_ACCESS_SECRET = "GuestSecret";

    /**
     * Maps a remote device UUID, or the local UUID for internal routes, to its record. getToken
     * and checkToken read it without taking a lock, so the map's own concurrency is what keeps
     * their lookups consistent with writes from authorize and revocation.
     */
    protected Map<String, DeviceAuthenticationRecord> records = new ConcurrentHashMap();

    private final NonceManager nonceManager;
    /**
     * UUIDs that have a getToken call in progress. The field is static, so the per-device
     * exclusion spans every instance. Its monitor also serves for wait and notifyAll, and every
     * access shown here is inside synchronized(authenticatingDevices).
     */
    protected static final Set<String> authenticatingDevices = new HashSet(4);
    /**
     * Random secret that stays fixed for the life of this instance. Every internal-route record
     * reuses it, so renegotiating with the local device does not change the secret.
     */
    private final String internalRouteAuthSecret = generateRandomSecret();

    /**
     * Loads the stored records before the instance is used. nonceManager must not be null, because
     * every token, authorize and check path calls it.
     */
    public AuthenticationData(NonceManager nonceManager) {
        this.nonceManager = nonceManager;
        loadRecordsFromDB();
    }

    /**
     * Token for a remote device. The call can block on the per-device lock and, when no adequate
     * record exists, on a network exchange with that device's auth daemon.
     */
    public AuthToken getTokenForDevice(Description sd, Device d, boolean manualApproval, String packageName) throws TException {
        return getToken(sd, d, manualApproval, packageName, false);
    }

    /**
     * Token for a service on this same device. The record is built locally from
     * internalRouteAuthSecret instead of being negotiated, and manual approval never applies.
     */
    public AuthToken getTokenForInternalRoute(Description sd, String packageName) throws TException {
        Log.debug(TAG, "getTokenForInternalRoute:" + sd + ":" + packageName);
        return getToken(sd, WhisperLinkUtil.getLocalDevice(false), false, packageName, true);
    }

    /**
     * Steps: reject descriptions that need verification or service encryption, take the per-device
     * lock, reuse or negotiate a record, create a nonce and HMAC the device UUIDs (plus any
     * verified data) with the record's secret, then release the lock in finally. The HMAC lists
     * the local UUID first and the remote UUID second. That is the order checkToken on the
     * receiving device rebuilds, because it places the sender's uuid first.
     */
    private AuthToken getToken(Description sd, Device d, boolean manualApproval, String packageName, boolean isInternalCall) throws TException {
        if (WhisperLinkUtil.serviceRequiresVerification(sd)) {
            String message = "Cannot create VALIDATED token in this version.";
            Log.info(TAG, "Verified connections are not supported in this version, failing authentication.");
            throw new AuthorizationException(message);
        }
        if (WhisperLinkUtil.serviceRequiresEncryption(sd)) {
            String message = "Cannot create SERVICE_ENCRYPTION token in this version.";
            Log.info(TAG, "Service level encryption is not supported in this version, failing authentication.");
            throw new AuthorizationException(message);
        }

        // neededAccessLevel drives the reuse test below. A non-empty verifiedData is bound into
        // the HMAC and also travels in clear inside the token.
        int neededAccessLevel = WhisperLinkUtil.getLowestAuthenticationLevel(sd);
        String verifiedData = WhisperLinkUtil.buildVerificationData(sd);

        // First, wait for any other authentication operation with this device to complete
        synchronized (authenticatingDevices) {
            // Waits while another thread holds this device's UUID. The elapsed-time check runs
            // only after a wake-up. Once more than 40000 ms have passed since entry, the call
            // fails without claiming the UUID.
            boolean stillHasToWait = true;
            long startSyncTime = System.currentTimeMillis();

            while (stillHasToWait) {
                if (!authenticatingDevices.contains(d.uuid))
                    stillHasToWait = false;
                else {
                    try {
                        // wait releases the monitor, which lets the current holder reach its
                        // finally block and call notifyAll.
                        authenticatingDevices.wait();
                    } catch (InterruptedException e1) {
                        // ignored, the wait is retried
                    }
                    if (System.currentTimeMillis() - startSyncTime > 40000) {
                        throw new AuthorizationException("Timed out waiting for authorize");
                    }
                }
            }

            // The claim happens in the same synchronized block as the check, so checking and
            // claiming are atomic. The finally block below is the only release, so every path past
            // this point must go through that try.
            authenticatingDevices.add(d.uuid);
        }
        // at this point, there should be no other authorization request going on for this device, so
        // we have essentially locked on that device
        try {
            // Negotiate a new record if there is none, it has no secret, or its level is too low
            DeviceAuthenticationRecord record = records.get(d.uuid);
            String secret = null;
            int highestLevel = 0;
            if (record != null) {
                secret = record.secret;
                // highest level so far for that device
                highestLevel = record.highestLevel;
            }
            // highestLevel stays 0 when no record exists. Example: a stored record at level 100
            // with a secret fails this test when 1000 is needed and is renegotiated. The same
            // record is used directly when 100 or 0 is needed.
            if ((record == null) || (secret == null) || (highestLevel < neededAccessLevel)) {
                // looks like we will have to negotiate
                if (isInternalCall)
                    record = getDeviceRecordForInternalRoute();
                else
                    record = getDeviceRecord(d, secret, neededAccessLevel, manualApproval);
                Log.debug(TAG, "Assigning shared secrets with device: " + d.uuid);
                secret = record.secret;
            }
            // The nonce is tagged with the record's createdLocally flag. checkToken checks against
            // the same flag, inverted when the token comes from the local device.
            long nonce = nonceManager.createNonce(d.uuid, record.createdLocally);

            try {

                // Non-empty verified data requires the calling package to pass the
                // AmazonAccessLevel check. When that feature is unsupported, the token is refused
                // outright.
                if (!StringUtil.isEmpty(verifiedData)) {
                    // device ids and verified data, hashed with the shared secret and nonce
                    if (PlatformManager.getPlatformManager().isFeatureSupported(AmazonAccessLevel.class)) {
                        if (!PlatformManager.getPlatformManager().getFeature(
                                AmazonAccessLevel.class).isAmazonApplication(packageName)) {
                            throw new AuthorizationException("Not an Amazon Signed App: " + packageName);
                        }
                    } else {
                        throw new AuthorizationException("Amazon Access Level not Supported");
                    }

                    // The HMAC inputs are the local UUID, the remote UUID, the verified data, and
                    // its length as a decimal string. checkToken rebuilds exactly this list, so
                    // changing the order or format breaks validation. Example: data "sid:x" adds
                    // the inputs "sid:x" and "5".
                    AuthToken token = new AuthToken(
                        EncryptionUtil.hmacEncrypt(
                            new String[]{
                                WhisperLinkUtil.
                                    getLocalDeviceUUID(),
                                    d.uuid, verifiedData,
                                    Integer.toString(verifiedData.length())
                            }, nonce, secret.getBytes("UTF-8")), nonce
                        );
                    // The receiver parses this data and needs it to recompute the HMAC.
                    token.setVerifiedData(verifiedData);
                    return token;
                } else {
                    // device ids, hashed with the shared secret and nonce
                    return new AuthToken(
                        EncryptionUtil.hmacEncrypt(
                            new String[]{
                                    WhisperLinkUtil.
                                            getLocalDeviceUUID(), d.uuid
                            }, nonce, secret.getBytes("UTF-8")), nonce);

                }
            } catch (UnsupportedEncodingException e) {
                // Java always supports UTF-8, so this wrap only satisfies the checked exception.
                throw new EncryptionException(e);
            }
        } finally {
            // Runs on success and on every failure, including negotiation errors. notifyAll is
            // used because waiters for different UUIDs all share this one monitor, and each of
            // them must recheck its own UUID.
            synchronized (authenticatingDevices) {
                if (!authenticatingDevices.remove(d.uuid))
                    Log.error(TAG, "Synchronization error in authenticate device!");

                // Notify all threads, make sure all other threads get out of the thread start lock
                authenticatingDevices.notifyAll();
            }
        }
    }

    /**
     * Builds the record for the local UUID without any exchange: the fixed instance secret, level
     * 1337 and createdLocally true. It overwrites any stored local record each time getToken
     * decides to negotiate.
     */
    private DeviceAuthenticationRecord getDeviceRecordForInternalRoute() {
        Device self = WhisperLinkUtil.getLocalDevice(false);
        Log.debug(TAG, "getDeviceRecordForInternalRoute: " + self.uuid);
        DeviceAuthenticationRecord record = new DeviceAuthenticationRecord(internalRouteAuthSecret, 1337, true);
        putRecord(self.uuid, record);
        return record;
    }

    /**
     * Client side of the exchange that authorize answers. Proofs are sent for each level this side
     * can produce, and every level in the reply must verify. The reply's fingerprint is then
     * checked with the returned secret before the record is stored. Every failure is rethrown
     * through sneakyThrow with its original type, so callers may see exceptions other than the
     * declared TException.
     */
    private DeviceAuthenticationRecord getDeviceRecord(Device d, String curSecret, int neededAccessLevel, boolean manualApproval) throws TException {
        // Negotiates a shared secret and access level with the auth daemon of the given device
        try {

            // Remove any old nonces before starting a new exchange
            nonceManager.removeNonces(d.uuid);
            // removeNonces clears every nonce for the device, and a fresh one is made for this
            // exchange. All proofs sent below are bound to it.
            long nonce = nonceManager.createNonce(d.uuid, false);
            AccountInfoProvider provider = PlatformCoreManager.getPlatformManager()
                    .getFeature(AuthenticationFeatures.class).getAccountInfoProvider();
            Connection<AuthDaemonExternal.Iface> authDaemonConn = null;
            String iKey;
            String mKey;
            ReturnAuthParameters response;
            try {
                authDaemonConn = new Connection<>(d, AuthDaemonExternalService.SERVICE_DESCRIPTION, new AuthDaemonExternal.Client.Factory());
                AuthDaemonExternal.Iface authDaemon = authDaemonConn.connect();
                Map<String, String> levels = new HashMap(3);
                TWhisperLinkTransport transport = authDaemonConn.getWhisperLinkTransport();

                // iKey is the peer's public key and mKey is ours. authorize on the peer reads the
                // same two keys swapped, so its {theirs, mine} equals our {mKey, iKey} and the
                // HMACs match. Empty or identical keys leave nothing to bind the proofs to, so the
                // exchange is refused.
                iKey = transport.getRemotePublicKey();
                mKey = transport.getLocalPublicKey();
                if ((StringUtil.isEmpty(mKey)) || (StringUtil.isEmpty(iKey)) || (mKey.equals(iKey))) {
                    throw new AuthorizationException("Unable to create unique SSL transport");
                }
                String guestLevel = EncryptionUtil.hmacEncrypt(new String[]{mKey, iKey}, nonce, GUEST_ACCESS_SECRET.getBytes("UTF-8"));
                // we can always do guest level
                levels.put(Integer.valueOf(100).toString(), guestLevel);

                // Household and account proofs come from the platform's AccountInfoProvider. Each
                // is added only when the provider returns non-null.
                String loginLevelInfo = provider.generateEncryptedHouseholdInfo(mKey, iKey, nonce);
                if (loginLevelInfo != null) {
                    levels.put(Integer.valueOf(1000).toString(), loginLevelInfo);
                }

                String accountLevelInfo = provider.generateEncryptedAccountInfo(mKey, iKey, nonce);
                // account level info can be null
                if (accountLevelInfo != null) {
                    levels.put(Integer.valueOf(1337).toString(), accountLevelInfo);
                }

                // Level keys are decimal strings such as "100", because both sides parse them with
                // Integer.valueOf.
                if (levels.size() != 0) {
                    AuthParameters params = new AuthParameters(levels, nonce);
                    params.setUseManualApproval(manualApproval);
                    response = authDaemon.authDevice(params, WhisperLinkUtil.getLocalDevice(false));
                } else {
                    // we can't authenticate with anyone
                    response = null;
                }
            } catch (Exception e) {
                // Every failure in the connect-and-call block, including the key check above, is
                // wrapped in TException. finally still closes the connection.
                throw new TException(e);
            } finally {
                if (authDaemonConn != null) {
                    authDaemonConn.close();
                }
            }

            // authorize answers with empty parameters when it declines, so a null secret means no
            // record was granted.
            if ((response == null) || (response.secret == null)) {
                Log.debug(TAG, "This device did not create shared secret with device: " + WhisperLinkUtil.printDeviceUuid(d));
                throw new AuthorizationException("Not authorized for any private access");
            }

            // here we got some proof of authc with them at some access level, lets reconcile with what I know
            long cnonce = response.cnonce;
            // cnonce is the peer's nonce, and every returned proof was made with it. It is checked
            // before any proof is trusted, then used to recompute each proof.
            nonceManager.checkNonce(d.uuid, false, cnonce);

            // The access keys at different levels they send back must match what we
            // have. If they don't, then somebody was trying to mess with us.
            int grantedAccessLevel = 0;
            // Any returned level that fails verification ends the whole exchange. Verified levels
            // raise grantedAccessLevel to the highest one seen, whatever the map order. Example:
            // valid replies for 100 and 1000 give 1000. Unknown levels are logged and skipped.
            for (Map.Entry<String, String> levelInfo : response.levels.entrySet()) {
                String level = levelInfo.getKey();
                String value = levelInfo.getValue();

                switch (Integer.valueOf(level)) {
                    case 100:
                        String secret;
                        try {
                            secret = EncryptionUtil.hmacEncrypt(new String[]{mKey, iKey}, cnonce, GUEST_ACCESS_SECRET.getBytes("UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            throw new EncryptionException(e);
                        }
                        if (secret.equals(value)) {
                            if (grantedAccessLevel < 100) {
                                grantedAccessLevel = 100;
                            }
                            break;
                        } else {
                            Log.error(TAG, "Secrets for Guest level do not match! Possible hack attempt.");
                            throw new AuthorizationException("Illegal returned secret");
                        }

                    case 1000:
                        boolean sameKey = provider.sameHousehold(value, mKey, iKey, cnonce);
                        if (sameKey) {
                            if (grantedAccessLevel < 1000) {
                                grantedAccessLevel = 1000;
                            }
                            break;
                        } else {
                            Log.error(TAG, "Secrets for Household level do not match! Possible hack attempt.");
                            throw new AuthorizationException("Illegal returned secret");
                        }
                    case 1337:
                        boolean sameAccount = provider.sameAccount(value, mKey, iKey, cnonce);
                        if (sameAccount) {
                            if (grantedAccessLevel < 1337) {
                                grantedAccessLevel = 1337;
                            }
                            break;
                        } else {
                            Log.error(TAG, "Secrets for Account level do not match! Possible hack attempt.");
                            throw new AuthorizationException("Illegal returned secret");
                        }
                    default:
                        Log.warning(TAG, "Unknown account level ignored: " + level);
                }
            }
            // make sure the fingerprint matches
            try {
                // The fingerprint covers the local UUID then the remote UUID, under cnonce and the
                // new secret. authorize builds it as requester UUID then its own UUID, which is
                // the same order seen from the other end.
                String fprint = EncryptionUtil.hmacEncrypt(new String[]{WhisperLinkUtil.getLocalDeviceUUID(), d.uuid}, cnonce, response.secret.getBytes("UTF-8"));

                if (fprint.equals(response.fingerprint)) {
                    // authentication all good
                    Log.debug(TAG, "Assigning shared secrets with device: " + d.uuid);
                    // The record is stored even when its level is below the need. A later call
                    // that needs a lower level can then reuse it without another exchange, but
                    // this call still fails.
                    DeviceAuthenticationRecord record = new DeviceAuthenticationRecord(response.secret, grantedAccessLevel, false);
                    putRecord(d.uuid, record);
                    if (grantedAccessLevel < neededAccessLevel) {
                        Log.debug(TAG, "This device does not have high enough auth level with device " + d.uuid);
                        Log.info(TAG, "Attempted level " + neededAccessLevel + " vs. highest level " + grantedAccessLevel);
                        throw new AuthorizationException("Not authorized at requested level");
                    }

                    return record;
                }
            } catch (UnsupportedEncodingException e) {
                throw new EncryptionException(e);
            }

            // if we got to here, the fingerprint did not match
            Log.error(TAG, "Invalid fingerprint on secret exchange with device: " + WhisperLinkUtil.printDeviceUuid(d));
            throw new AuthorizationException("Invalid secret exchange");
        } catch (Throwable e) {
            // Rethrows the original exception type, so an AuthorizationException raised above
            // reaches the caller as itself rather than wrapped.
            throw sneakyThrow(e);
        }
    }

    /**
     * Grants a level with no exchange, using a fresh random secret and createdLocally true. A null
     * device or UUID, or a level rejected by isValidAuthLevel, throws IllegalArgumentException. A
     * request for the local device is only logged and changes nothing.
     */
    public void createTrustedAuthRecord(int authorizationLevel, Device d) {
        if ((d == null) || (d.uuid == null))
            throw new IllegalArgumentException("Device/UUID cannot be null :" + WhisperLinkUtil.printDeviceUuid(d));
        if (!isValidAuthLevel(authorizationLevel))
            throw new IllegalArgumentException("Invalid Auth Level :" + authorizationLevel);
        if (WhisperLinkUtil.getLocalDevice(false) != null
                && WhisperLinkUtil.getLocalDevice(false).uuid.equals(d.uuid)) {
            Log.error(TAG, "Cannot add a trusted record for the local device: " + WhisperLinkUtil.printDeviceUuid(d));
        } else {
            Log.debug(TAG, "Force assigning shared secrets with device: " + d.uuid + ": at auth level :" + authorizationLevel);
            DeviceAuthenticationRecord record = new DeviceAuthenticationRecord(generateRandomSecret(), authorizationLevel, true);
            putRecord(d.uuid, record);
        }
    }

    /*
        Generate a 16 byte random secret, base64 encoded.
     */
    private String generateRandomSecret() {
        byte[] bytes = new byte[16];
        EncryptionUtil.randomGenerator.nextBytes(bytes);
        String secret = EncryptionUtil.base64Encode(bytes);
        return secret;
    }

    /**
     * Accepts exactly 0, 100, 1000 and 1337, with each listed case falling through to set true.
     * Example: 500 returns false.
     */
    private boolean isValidAuthLevel(int authorizationLevel) {
        boolean bLvl = false;
        switch (authorizationLevel) {
            case 0:
            case 100:
            case 1000:
            case 1337:
                bLvl = true;
            default:
        }
        return bLvl;
    }

    /**
     * Returns true only if a record existed. Nonces for the UUID are cleared either way.
     */
    public boolean revokeToken(String uuid) {
        return removeRecord(uuid);
    }

    /**
     * Deletes every record at or below the limit, together with its stored copy and its nonces,
     * and returns how many were removed. Example: limit 100 removes records at 0 and 100 and keeps
     * those at 1000 and 1337, while limit -1 removes none. Iterator removal is allowed on the
     * concurrent map, but records added during the loop may be missed.
     */
    public int revokeAll(int maxAuthLevelToDelete) {
        Iterator<Map.Entry<String, DeviceAuthenticationRecord>> i = records.entrySet().iterator();

        int deleted = 0;
        while (i.hasNext()) {
            Map.Entry<String, DeviceAuthenticationRecord> entry = i.next();
            DeviceAuthenticationRecord record = entry.getValue();
            if (record.highestLevel <= maxAuthLevelToDelete) {
                String uuid = entry.getKey();
                removeRecordFromDB(uuid);
                nonceManager.removeNonces(uuid);
                i.remove();
                deleted++;
            }
        }
        return deleted;
    }

    /**
     * Returns a new map from UUID to level, so changes to it do not touch records. Writers take no
     * lock on this object, so the copy reflects the concurrent map's weakly consistent iteration.
     */
    public Map<String, Integer> getCurrentLevels() {
        synchronized (this) {
            Map<String, Integer> levels = new HashMap<String, Integer>(records.size());
            for (Map.Entry<String, DeviceAuthenticationRecord> entry : records.entrySet()) {
                levels.put(entry.getKey(), Integer.valueOf(entry.getValue().highestLevel));
            }
            return levels;
        }
    }

    /**
     * Server side of the exchange that getDeviceRecord starts. Any existing record for the
     * requester is dropped first. Each offered level proof is checked and answered with this
     * side's own proof under a new nonce, and a fresh secret and fingerprint are returned. When
     * nothing verifies, manual approval decides the outcome: without it a level 0 record is still
     * created, and with it the call may wait for approval and then retry.
     */
    public ReturnAuthParameters authorize(AuthParameters params, Device d, long timeout, TWhisperLinkTransport transport) throws AuthorizationException, EncryptionException {
        Log.debug(TAG, "Authorization request from  :" + WhisperLinkUtil.printDeviceUuid(d) + ": channel :" + transport.getChannel());

        // check whether a record for that device already exists
        DeviceAuthenticationRecord curRecord = records.get(d.uuid);
        if (curRecord != null) {
            Log.error(TAG, "Already Authenticated with that device! (removing old record)");
            removeRecord(d.uuid);
        }

        // if we have no levels, we don't need to fetch the account provider
        AccountInfoProvider provider = null;
        // The provider is only used for levels 1000 and 1337. With empty levels the loop below
        // never runs, so a null provider is never touched.
        if (params.levels.size() != 0) {
            provider = PlatformCoreManager.getPlatformManager().getFeature(AuthenticationFeatures.class).getAccountInfoProvider();
        }

        // Create new nonce
        long nonce = nonceManager.createNonce(d.uuid, true);

        String mine = transport.getLocalPublicKey();
        String theirs = transport.getRemotePublicKey();
        if ((StringUtil.isEmpty(mine)) || (StringUtil.isEmpty(theirs)) || (mine.equals(theirs))) {
            throw new AuthorizationException("Unable to create unique SSL transport");
        }

        Map<String, String> returnLevels = new HashMap<String, String>(params.levels.size());
        boolean foundLegitCredential = false;
        long cnonce = params.nonce;
        // The requester's nonce must pass before any of its proofs is examined.
        nonceManager.checkNonce(d.uuid, true, cnonce);

        Integer highestValidatedLevel = Integer.valueOf(0);
        GuestAccountInfoProvider guestProvider;
        if(PlatformManager.getPlatformManager().isFeatureSupported(GuestAccountInfoProvider.class)) {
            guestProvider = PlatformManager.getPlatformManager()
                    .getFeature(GuestAccountInfoProvider.class);
        } else {
            guestProvider = null;
        }
        // Each verified level adds a reply proof under the same key and may raise
        // highestValidatedLevel. A proof that does not match is simply left out of the reply,
        // unlike the requester side, which fails on any mismatch.
        for (Map.Entry<String, String> entry : params.levels.entrySet()) {
            String level = entry.getKey();
            String value = entry.getValue();

            switch (Integer.valueOf(level)) {
                case 1337:
                    try {
                        // let's check the level info
                        boolean sameAccount = provider.sameAccount(value, theirs, mine, cnonce);
                        if (sameAccount) {

                            String secret = provider.generateEncryptedAccountInfo(theirs, mine, nonce);
                            if (secret == null) {
                                // An account that verified but produced no reply proof is treated
                                // as an authorization failure.
                                throw new TException("Amazon Account became null after validating keys similar");
                            }
                            returnLevels.put(entry.getKey(),secret);
                            if (highestValidatedLevel.compareTo(Integer.valueOf(1337)) < 0) {
                                foundLegitCredential = true;
                                highestValidatedLevel = Integer.valueOf(1337);
                            }
                        }
                    } catch (TException e) {
                        throw new AuthorizationException(e);
                    }
                    break;
                case 1000:
                    try {
                        // let's check the level info
                        boolean sameHouse = provider.sameHousehold(value, theirs, mine, cnonce);
                        if (sameHouse) {

                            String secret = provider.generateEncryptedHouseholdInfo(theirs, mine, nonce);
                            returnLevels.put(entry.getKey(), secret);
                            if (highestValidatedLevel.compareTo(Integer.valueOf(1000)) < 0) {
                                foundLegitCredential = true;
                                highestValidatedLevel = Integer.valueOf(1000);
                            }
                        }
                    } catch (TException e) {
                        throw new AuthorizationException(e);
                    }
                    break;
                case 100:
                    try {
                        // guest level needs a private connection or guest privileges, then a matching secret
                        if(null != guestProvider) {
                            if (!guestProvider.connectedPrivately(transport.getChannel(), d)
                                    && !guestProvider.hasGuestPrivileges(d)) {
                                continue;
                            }
                            // Recomputes the requester's proof under its nonce, then answers with
                            // the same inputs under this side's nonce.
                            String compareSecret = EncryptionUtil.hmacEncrypt(new String[]{theirs, mine}, cnonce, GUEST_ACCESS_SECRET.getBytes("UTF-8"));
                            if (compareSecret.equals(value)) {
                                String guestSecret = EncryptionUtil.hmacEncrypt(new String[]{theirs, mine}, nonce, GUEST_ACCESS_SECRET.getBytes("UTF-8"));
                                returnLevels.put(entry.getKey(), guestSecret);
                                if (highestValidatedLevel.compareTo(Integer.valueOf(100)) < 0) {
                                    highestValidatedLevel = Integer.valueOf(100);
                                    foundLegitCredential = true;
                                }
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        throw new EncryptionException(e);
                    }
                    break;
                default:
                    // unknown key, let's just skip it.
                    Log.warning(TAG, "Unknown account level ignored: " + level);
                    continue;
            }
        }
        ReturnAuthParameters response;
        // if we found at least something we can authenticate with
        if (foundLegitCredential) {
            // secret for each different requester
            String secret = generateRandomSecret();
            // A fresh secret is made for each requester, and the record takes the highest verified
            // level.
            DeviceAuthenticationRecord record = new DeviceAuthenticationRecord(secret, highestValidatedLevel.intValue(), true);
            putRecord(d.uuid, record);

            // create a valid response with a fingerprint
            try {
                String fingerPrint = EncryptionUtil.hmacEncrypt(new String[]{d.uuid, WhisperLinkUtil.getLocalDeviceUUID()}, nonce, secret.getBytes("UTF-8"));
                response = new ReturnAuthParameters(returnLevels, nonce, secret, fingerPrint);
            } catch (UnsupportedEncodingException e) {
                throw new EncryptionException(e);
            }
        } else {
            // No proof verified and manual approval was not requested. A level 0 record is still
            // granted, so the requester gets a secret usable only where level 0 is enough.
            if ((!params.isSetUseManualApproval()) || (!params.isUseManualApproval())) {
                String secret = generateRandomSecret();
                DeviceAuthenticationRecord record = new DeviceAuthenticationRecord(secret, highestValidatedLevel.intValue(), true);
                putRecord(d.uuid, record);

                // create a valid response with a fingerprint
                try {
                    String fingerPrint = EncryptionUtil.hmacEncrypt(new String[]{d.uuid, WhisperLinkUtil.getLocalDeviceUUID()}, nonce, secret.getBytes("UTF-8"));
                    response = new ReturnAuthParameters(returnLevels, nonce, secret, fingerPrint);
                } catch (UnsupportedEncodingException e) {
                    throw new EncryptionException(e);
                }
            } else {
                // Manual approval: the request is registered and, with a positive timeout, this
                // thread blocks until approval or timeout. On approval authorize runs again with
                // timeout 0, so the retry cannot wait a second time.
                if (null != guestProvider) {
                    guestProvider.addNewRequest(d);
                    Log.debug(TAG, "No authorization found, waiting for manual acceptance");

                    // block here until the device is approved, then try again
                    if ((timeout > 0) && (guestProvider.listenForRequest(d, timeout))) {
                        return authorize(params, d, 0, transport);
                    }
                }

                // empty return parameters to denote we didn't do the deal
                response = new ReturnAuthParameters();
            }
        }
        return response;
    }

    /**
     * Validates a token received for local service sid from device uuid. The checks run in order:
     * service description, record presence, level, verified-data tags, HMAC, signed-app agreement
     * and nonce, and the first failure decides the result code. Of all the failures, only an HMAC
     * mismatch revokes the stored record.
     */
    public AuthResult checkToken(AuthToken token, String sid, String uuid, int serviceVersion) throws WPTException, EncryptionException {
        AuthResult result = null;
        Description sd = WhisperLinkUtil.quickDescriptionLookup(new DescriptionFilter(sid, WhisperLinkUtil.getLocalDevice(false)));
        // A non-null result from the description check ends validation early.
        result = AuthenticationUtil.checkServiceDescription(sd, serviceVersion);
        if (result != null)
            return result;


        DeviceAuthenticationRecord authRecord = records.get(uuid);
        boolean serviceIsAnAmazonSignedApp = false;

        if (authRecord == null) {
            Log.debug(TAG, "Can't find auth record for uuid=" + uuid);
            result = new AuthResult(AuthResultCode.NO_AUTHORIZATION_RECORD, 0);
        } else {
            Log.debug(TAG, "Found record for uuid=" + uuid + ", createdLocally=" + authRecord.createdLocally);

            String cachedSecret = authRecord.secret;
            int lastAuthAccessLevel = authRecord.highestLevel;

            Log.debug(TAG, "checkToken: " + lastAuthAccessLevel);

            if (cachedSecret == null) {
                result = new AuthResult(AuthResultCode.NO_AUTHORIZATION_RECORD, 0);
            } else if (lastAuthAccessLevel < WhisperLinkUtil.getLowestAuthenticationLevel(sd)) {
                Log.info(TAG, "Current access level " + lastAuthAccessLevel + " less than requested level " + WhisperLinkUtil.getLowestAuthenticationLevel(sd));

                result = new AuthResult(AuthResultCode.NOT_AUTHORIZED, lastAuthAccessLevel);
            } else {
                try {
                    if ((token.isSetVerifiedData()) && (!StringUtil.isEmpty(token.getVerifiedData()))) {
                        String verifiedData = token.getVerifiedData();
                        Map<String, String> verifiedPairs = parseVerifiedData(verifiedData);

                        // Tag rules: sid must equal this service's sid, and aa requires this
                        // service's package to pass the AmazonAccessLevel check. ss and any tag
                        // starting with req- fail, and any other tag is logged and ignored.
                        // Because the map is a TreeMap, aa is handled before sid.
                        for (Map.Entry<String, String> verifiedEntry : verifiedPairs.entrySet()) {
                            String key = verifiedEntry.getKey();
                            if ("sid".equals(key)) {
                                if (!sd.sid.equals(verifiedEntry.getValue())) {
                                    Log.error(TAG, "Requested SID does not match the fingerprinted SID!");
                                    return new AuthResult(AuthResultCode.NOT_AUTHORIZED, 0);
                                }
                            } else if ("aa".equals(key)) {
                                serviceIsAnAmazonSignedApp = true;
                                String packageName = null;
                                PlatformCoreManager manager = PlatformCoreManager.getPlatformManager();
                                if (manager.isFeatureSupported(AmazonAccessLevel.class)) {
                                    try {
                                        packageName = manager.getRegistrar().getAppId(sd.getSid());
                                    } catch (TException e) {
                                        Log.error(TAG, "Can't get package name, message=" + e.getMessage());
                                    }

                                    if ((packageName == null)
                                            || (!manager.getFeature(AmazonAccessLevel.class).isAmazonApplication(packageName))) {
                                        Log.error(TAG, "Unable to prove package is an Amazon signed app: " + packageName);
                                        return new AuthResult(AuthResultCode.NOT_AUTHORIZED, 0);
                                    }
                                } else {
                                    return new AuthResult(AuthResultCode.NOT_AUTHORIZED, 0);
                                }
                            } else {
                                if ("ss".equals(key)) {
                                    Log.error(TAG, "Service Signing unsupported in this version, failing authentication.");
                                    return new AuthResult(AuthResultCode.NOT_AUTHORIZED, 0);
                                }
                                if (key.startsWith("req-")) {
                                    Log.error(TAG, "Unknown required tag in verified data, failing authentication.");
                                    return new AuthResult(AuthResultCode.NOT_AUTHORIZED, 0);
                                }
                                Log.error(TAG, "Unknown tag in verified header data, ignoring the data");
                            }
                        }

                        // Rebuilds the sender's HMAC list, with the sender UUID first, then the
                        // local UUID, the data and the data length.
                        String localSecret = EncryptionUtil.hmacEncrypt(
                            new String[] {
                                    uuid, WhisperLinkUtil.getLocalDeviceUUID(),
                                    verifiedData, Integer.toString(verifiedData.length())
                            }, token.nonce, cachedSecret.getBytes("UTF-8"));
                        if (!localSecret.equals(token.hashedSecret)) {
                            // A mismatching HMAC removes the record and its nonces, so the sender
                            // must negotiate again.
                            revokeToken(uuid);
                            Log.error(TAG, "Hashed secrets do not match for validated data, rejecting token! (data)" + verifiedData + Integer.toString(verifiedData.length()));
                            return new AuthResult(AuthResultCode.INVALID_AUTHORIZATION_RECORD, 0);
                        }
                    } else {
                        String localSecret = EncryptionUtil.hmacEncrypt(new String[]{uuid, WhisperLinkUtil.getLocalDeviceUUID()}, token.nonce, cachedSecret.getBytes("UTF-8"));

                        if (!localSecret.equals(token.hashedSecret)) {
                            revokeToken(uuid);
                            Log.error(TAG, "Hashed secrets do not match, rejecting token!");
                            return new AuthResult(AuthResultCode.INVALID_AUTHORIZATION_RECORD, 0);
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    throw new EncryptionException(e);
                }

                // Both flags must agree. A service that needs signing rejects tokens without aa,
                // and a token carrying aa is rejected by a service that does not need signing.
                boolean amIAnAmazonSignedApp = WhisperLinkUtil.serviceRequiresAmazonSigning(sd);
                if (amIAnAmazonSignedApp != serviceIsAnAmazonSignedApp) {
                    Log.error(TAG, "Expected both local (" + amIAnAmazonSignedApp + ") and remote (" + serviceIsAnAmazonSignedApp + ") service to be an Amazon Signed App, failing authentication.");
                    return new AuthResult(AuthResultCode.NOT_AUTHORIZED, 0);
                }

                try {
                    // For the local device the flag is inverted before checkNonce. Example: an
                    // internal-route record has createdLocally true, so its tokens are checked
                    // with false.
                    boolean createdInternal = authRecord.createdLocally;
                    if (WhisperLinkUtil.isLocalDevice(uuid)) {
                        createdInternal = !createdInternal;
                    }

                    nonceManager.checkNonce(uuid, createdInternal, token.nonce);
                } catch (NonceException e) {
                    Log.error(TAG, "Invalid Nonce", e);
                    return new AuthResult(AuthResultCode.INVALID_NONCE, 0);
                }

                // Success carries the record's stored level, not the service's required level.
                result = new AuthResult(AuthResultCode.SUCCESS, lastAuthAccessLevel);
            }
        }
        return result;
    }

    /**
     * Splits on commas, then splits each item at its first colon. Items with no colon or with a
     * leading colon are dropped, and a later duplicate key overwrites an earlier one. Example:
     * "sid:a:b,x,aa:1" gives {aa=1, sid=a:b}.
     */
    private Map<String, String> parseVerifiedData(String verifiedData) {
        String[] items = verifiedData.split(",");

        Map<String, String> pairs = new TreeMap<>();
        for (String s : items) {
            int delimiter = s.indexOf(':');
            if (delimiter > 0) {
                pairs.put(s.substring(0, delimiter), s.substring(delimiter + 1));
            }
        }
        return pairs;
    }

    private boolean putRecord(String uuid, DeviceAuthenticationRecord record) {

        // The map is updated immediately and storage is updated later on a worker thread, so
        // storage may lag memory. addRecord is used unless the map already held this exact
        // instance. Replacing a different older record therefore also goes through addRecord.
        boolean key_added = records.put(uuid, record) != record;
        if (key_added) {
            ThreadUtils.runInWorker(new Runnable() {
                @Override
                public void run() {
                    PlatformCoreManager.getPlatformManager().getFeature(
                            AuthenticationFeatures.class).getAuthDataStorageProvider().addRecord(uuid, record);
                }
            });
        } else {
            ThreadUtils.runInWorker(new Runnable() {
                @Override
                public void run() {
                    PlatformCoreManager.getPlatformManager().getFeature(
                            AuthenticationFeatures.class).getAuthDataStorageProvider().replaceRecord(uuid, record);
                }
            });
        }
        return key_added;
    }

    private boolean removeRecord(String uuid_key) {
        // Storage is touched only when a record existed, but nonces are always cleared.
        boolean value_changed = (records.remove(uuid_key) != null);
        if (value_changed) {
            removeRecordFromDB(uuid_key);
        }
        nonceManager.removeNonces(uuid_key);
        return value_changed;
    }

    /**
     * Asynchronous, so the stored copy may outlive the in-memory removal for a short time.
     */
    private void removeRecordFromDB(final String uuid_key) {
        ThreadUtils.runInWorker(new Runnable() {
            @Override
            public void run() {
                PlatformCoreManager.getPlatformManager().getFeature(
                        AuthenticationFeatures.class).getAuthDataStorageProvider().removeRecord(uuid_key);
            }
        });
    }

    /**
     * Runs from the constructor. Without a platform manager the map starts empty. Loaded entries
     * bypass putRecord, so nothing is written back.
     */
    private void loadRecordsFromDB() {
        PlatformCoreManager platformManager = PlatformCoreManager.getPlatformManager();
        if (platformManager != null) {
            Map<String, DeviceAuthenticationRecord> all_records = platformManager.getFeature(
                    AuthenticationFeatures.class).getAuthDataStorageProvider().getAllEntries();
            Log.debug(TAG, "Loading " + all_records.size() + " device authentication records from disk");
            records.putAll(all_records);
        } else {
            Log.warning(TAG, "No platform, cannot read a database.");
        }
    }

    // Rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable is thrown unchanged. The RuntimeException
        // return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
