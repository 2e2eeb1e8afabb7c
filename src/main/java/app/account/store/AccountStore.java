/*
 * Keeps a small cache of signed-in account records in a private app file, encrypted on write and
 * decoded on read. Every public operation loads the whole list with loadAccounts, which parses it
 * through parseAccounts, then changes the in-memory copy and, where something changed, writes the
 * whole list back through saveAccounts and writeAccounts. saveAccount adds or replaces a record
 * and keeps at most five when adding, evicting the one with the oldest sign time. findAccount and
 * getBestAccount only read. The synchronized methods serialize these load-modify-save cycles on
 * one instance.
 */
package app.account.store;

import app.apk.parser.ApkChannelParser;
import app.crash.CommonUtils;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AccountStore {

    
    /**
     * File name in app-private storage used by every load and save in this class.
     */
    private static final String CACHE_ACCOUNT = "bdp_bd";

    
    /**
     * Cap applied by saveAccount only when the incoming record matches no existing one.
     */
    private static final int MAX_CACHE_ACCOUNT = 5;

    /**
     * Stamps the first record whose credentials match and returns whether one was found. For
     * example, with [A, B, C] and B matching, B.signMillis becomes signTime, B's sign is cleared
     * and true is returned. With no match the list is untouched and false is returned, which
     * updateSignTime uses to skip the rewrite.
     */
    public final boolean markSigned(List<AccountRecord> accounts, AccountCredentials credentials,
                               long signTime) {
        int index = 0;
        boolean signed = false;
        while (index < accounts.size()) {
            AccountRecord record = accounts.get(index);
            if (record.credentials.matches(credentials)) {
                record.signMillis = signTime;
                signed = true;
                // With the sign cleared, the next save stores an empty "sign" field for this
                // record.
                record.credentials.sign = "";
                break;
            }
            index++;
        }
        return signed;
    }

    /**
     * Appends parsed records to target. Any failure, a missing file included, is printed and
     * swallowed. The caller then sees whatever records were appended before the failure, or none.
     */
    public final void loadAccounts(Context context, List<AccountRecord> target, String filename) {
        try {
            parseAccounts(target, context.openFileInput(filename));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole stream in 128-byte chunks, closes it, decodes the bytes and parses a JSON
     * array into records appended to target. Decoded text that is empty yields no records.
     */
    public final void parseAccounts(List<AccountRecord> target, FileInputStream input)
            throws IOException, JSONException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int read;
        byte[] chunk = new byte[128];
        while ((read = input.read(chunk)) != -1) {
            buffer.write(chunk, 0, read);
        }
        input.close();
        String decodedText = ApkChannelParser.decodeBytes(buffer.toByteArray());
        if (TextUtils.isEmpty(decodedText)) {
            return;
        }
        JSONArray array = new JSONArray(decodedText);
        int i = 0;
        while (i < array.length()) {
            // An element that is not a JSON object throws ClassCastException and stops the parse
            // there. Records already appended stay in target.
            JSONObject item = (JSONObject) array.get(i);
            AccountRecord record = new AccountRecord();
            record.name = item.optString("name", "");
            record.signMillis = item.optLong("sign_millis");
            record.flag = item.optBoolean("g", false);
            record.loginName = item.optString("lname", null);
            String bundleSign = item.optString("bs", "");
            // A record without a bundle sign gets Long.MIN_VALUE as its bundle sign time.
            // Otherwise it reuses its own sign time.
            if (TextUtils.isEmpty(bundleSign)) {
                record.setBundleSign(bundleSign, Long.MIN_VALUE);
            } else {
                record.setBundleSign(bundleSign, record.signMillis);
            }
            AccountCredentials credentials = new AccountCredentials();
            record.credentials = credentials;
            credentials.sign = item.optString("sign");
            credentials.uid = item.optString("uid");
            // The stored "type" field is not read back, so every loaded credential gets type 4.
            credentials.type = 4;
            credentials.loginType = item.optString("login_type");
            target.add(record);
            i++;
        }
    }

    /**
     * Does nothing with the error code.
     */
    public void onError(int error) {

    }

    /**
     * MODE_PRIVATE replaces the file's contents. Failures are printed and swallowed, so the caller
     * gets no signal that the save failed.
     */
    public final void saveAccounts(Context context, List<AccountRecord> source, String filename) {
        try {
            writeAccounts(source, context.openFileOutput(filename, Context.MODE_PRIVATE));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Serializes the records to JSON and writes them encrypted.
    public final void writeAccounts(List records, FileOutputStream output) throws IOException {
        // Null or empty strings are stored as "", except uid, which is put as is. A record whose
        // put throws is left out rather than failing the whole write.
        JSONArray array = new JSONArray();
        int i = 0;
        while (i < records.size()) {
            AccountRecord record = (AccountRecord) records.get(i);
            JSONObject item = new JSONObject();
            try {
                String bundleSign;
                item.put("name", TextUtils.isEmpty(record.name) ? "" : record.name);
                item.put("sign_millis", record.signMillis);
                item.put("uid", record.credentials.uid);
                item.put("sign",
                        TextUtils.isEmpty(record.credentials.sign) ? "" : record.credentials.sign);
                // "t_p" is always written as false, and parseAccounts does not read it.
                item.put("t_p", false);
                item.put("g", record.flag);
                item.put("lname", TextUtils.isEmpty(record.loginName) ? "" : record.loginName);
                item.put("login_type",
                        TextUtils.isEmpty(record.credentials.loginType) ? ""
                                : record.credentials.loginType);
                if (TextUtils.isEmpty(record.bundleSign)) {
                    bundleSign = "";
                } else {
                    bundleSign = record.bundleSign;
                }
                item.put("bs", bundleSign);
                item.put("type", record.credentials.type);
            } catch (Exception e) {
                e.printStackTrace();
                item = null;
            }
            if (item != null) {
                array.put(item);
            }
            i++;
        }
        String content = array.toString();
        byte[] data;
        try {
            // The file is read back through ApkChannelParser.decodeBytes in parseAccounts.
            data = ApkChannelParser.encrypt("PLACEHOLDER_KEY_", "PLACEHOLDER_KEY_", content.getBytes("utf-8"));
        } catch (Exception e) {
            // If encryption fails, zero bytes are written. MODE_PRIVATE opens the file truncating,
            // so the previous contents are lost.
            data = new byte[0];
        }
        try {
            if (data != null) {
                output.write(data);
            }
        } finally {
            // The stream is closed even when the write throws.
            output.close();
        }
    }

    /**
     * Returns null without reading the file when there is no network. Otherwise it sorts the
     * cached records with SignMillisComparator and takes the first as the default choice. If an
     * entry in matched corresponds to it, the one with the newer sign time wins and borrows the
     * login name and bundle sign from the other when it has none. The chosen record is returned
     * only if isValid holds.
     */
    public synchronized AccountRecord getBestAccount(Context context) {
        if (!CommonUtils.isNetworkAvailable(context)) {
            return null;
        }
        AccountRecord fallback;
        List<AccountRecord> records = new ArrayList<>(15);
        List<AccountRecord> matched = new ArrayList<>(15);
        loadAccounts(context, records, CACHE_ACCOUNT);
        // With no cached records, the first valid entry of matched in FallbackComparator order is
        // returned, or null if there is none.
        if (records.size() <= 0) {
            Collections.sort(matched, new FallbackComparator());
            int index = 0;
            while (index < matched.size()) {
                fallback = matched.get(index);
                if (fallback.isValid()) {
                    return fallback;
                }
                index++;
            }
            return null;
        }
        Collections.sort(records, new SignMillisComparator());
        fallback = records.get(0);
        int i = 0;
        AccountRecord best = null;
        long newestMillis = fallback.signMillis;
        while (i < matched.size()) {
            AccountRecord candidate = matched.get(i);
            if (fallback.matches(candidate)) {
                // Ties keep the cached record. For example, cached 500 with candidate 500 keeps
                // the cached one, while a candidate at 600 is chosen instead.
                if (newestMillis >= candidate.signMillis) {
                    if (TextUtils.isEmpty(fallback.loginName)
                            && !TextUtils.isEmpty(candidate.loginName)) {
                        fallback.loginName = candidate.loginName;
                    }
                    if (TextUtils.isEmpty(fallback.bundleSign)
                            && !TextUtils.isEmpty(candidate.bundleSign)) {
                        fallback.setBundleSign(candidate.bundleSign, candidate.bundleSignTime());
                    }
                    best = fallback;
                } else {
                    if (!TextUtils.isEmpty(fallback.loginName)
                            && TextUtils.isEmpty(candidate.loginName)) {
                        candidate.loginName = fallback.loginName;
                    }
                    // Copies only when the cached record has a bundle sign and the candidate has
                    // none.
                    if (!(TextUtils.isEmpty(fallback.bundleSign)
                            || !TextUtils.isEmpty(candidate.bundleSign))) {
                        candidate.setBundleSign(fallback.bundleSign, fallback.bundleSignTime());
                    }
                    best = candidate;
                }
                break;
            } else {
                i++;
            }
        }
        if (best != null) {
            fallback = best;
        }
        // The validity check applies to whichever record was chosen.
        if (fallback.isValid()) {
            return fallback;
        }
        return null;
    }

    /**
     * Scans from the end, so the last match in file order wins. saveAccount appends new and
     * replaced records at the end, so this is the most recently saved match.
     */
    public synchronized AccountRecord findAccount(Context context, AccountCredentials credentials) {
        List<AccountRecord> list = new ArrayList<>(5);
        int i = credentials.type;
        if (TextUtils.isEmpty(CACHE_ACCOUNT)) {
            return null;
        }
        loadAccounts(context, list, CACHE_ACCOUNT);
        int index = list.size() - 1;
        while (index >= 0) {
            AccountRecord accountRecord = list.get(index);
            if (!accountRecord.credentials.matches(credentials)) {
                index--;
            } else {
                return accountRecord;
            }
        }
        return null;
    }

    /**
     * Returns false without writing when the account is locked. The incoming record shares the
     * caller's credentials object rather than a copy.
     */
    public synchronized boolean saveAccount(Context context, AccountData account, long signTime) {
        if (account.locked) {
            return false;
        }
        int i = account.credentials.type;
        List<AccountRecord> records = new ArrayList<>(5);
        AccountRecord incoming = new AccountRecord();
        incoming.name = account.name;
        incoming.signMillis = signTime;
        incoming.credentials = account.credentials;
        incoming.flag = account.flag;
        incoming.loginName = account.loginName;
        if (TextUtils.isEmpty(CACHE_ACCOUNT)) {
            return false;
        }
        loadAccounts(context, records, CACHE_ACCOUNT);
        int replaceIndex = -1;
        // Tracks the record with the smallest sign time among those checked before any match. The
        // strict less-than keeps the earliest index on ties.
        long minSignTime = Long.MAX_VALUE;
        int removeIndex = -1;
        int index = 0;
        while (index < records.size()) {
            AccountRecord accountRecord = records.get(index);
            if (accountRecord.credentials.matches(incoming.credentials)) {
                replaceIndex = index;
                break;
            } else {
                if (accountRecord.signMillis < minSignTime) {
                    removeIndex = index;
                    minSignTime = accountRecord.signMillis;
                }
                index++;
            }
        }
        if (replaceIndex != -1) {
            // A matching record is removed and the new one appended, which moves it to the end of
            // the list.
            AccountRecord old = records.remove(replaceIndex);
            records.add(incoming);
            String newName = incoming.loginName;
            String oldName = old.loginName;
            // Keeps the previous login name when the new record has none.
            if (TextUtils.isEmpty(newName) && !TextUtils.isEmpty(oldName)) {
                incoming.loginName = oldName;
            }
        } else if (removeIndex != -1) {
            // For example, five records with sign times 10, 40, 20, 50, 30 and no match: index 0
            // (10) is removed and the new record appended, leaving five. With four records the new
            // one is only appended.
            if (records.size() >= MAX_CACHE_ACCOUNT) {
                records.remove(removeIndex);
                records.add(incoming);
            } else {
                records.add(incoming);
            }
        } else {
            // Reached when no records were loaded.
            records.add(incoming);
        }
        // The whole list is rewritten even when only one record changed.
        saveAccounts(context, records, CACHE_ACCOUNT);
        // Passes the merged login name and any bundle sign back to the caller's account object.
        if (TextUtils.isEmpty(account.loginName) && !TextUtils.isEmpty(incoming.loginName)) {
            account.loginName = incoming.loginName;
        }
        if (!TextUtils.isEmpty(incoming.bundleSign)) {
            account.bundleSign = incoming.bundleSign;
        }
        return true;
    }

    /**
     * Rewrites the file only when a stored record matched the credentials.
     */
    public synchronized void updateSignTime(Context context, AccountCredentials credentials, long signTime) {
        ArrayList<AccountRecord> accounts = new ArrayList<>(5);
        int i = credentials.type;
        if (TextUtils.isEmpty(CACHE_ACCOUNT)) {
            return;
        }
        loadAccounts(context, accounts, CACHE_ACCOUNT);
        if (markSigned(accounts, credentials, signTime)) {
            saveAccounts(context, accounts, CACHE_ACCOUNT);
        }
    }
}
