/*
 * Base class for a subscription checked outside the app's own store; it grants document access by
 * registering itself as a DocAccessFilter on the AboModel. Each instance is keyed by a
 * non-negative code in the static registry. It persists lastSeen, lastCheck and subclass data from
 * writeExtra/readExtra as an AboModel blob under code + 10000. checkStatus asks the subclass's
 * fetchStatus, then registers and saves on VALID, removes the entry on INVALID, and on failure
 * only starts a grace timer. isValid then decides from the two timestamps.
 */
package com.obnomex.p4p.model;

import android.util.Log;
import android.util.SparseArray;

import com.obnomex.p4p.App;
import com.obnomex.p4p.Settings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

public abstract class ExternalAbo implements DocAccessFilter {

    /**
     * Registry of live instances by code; every read or write of it in this class synchronizes on
     * the map itself.
     */
    public static final SparseArray<ExternalAbo> instances = new SparseArray<ExternalAbo>();

    private int code;
    /**
     * Time of the last VALID check; null means never seen.
     */
    private Date lastSeen = null;
    /**
     * Start of the grace period once lastSeen has gone stale or a check failed; null while no
     * grace period is running.
     */
    private Date lastCheck = null;
    protected boolean local;

    public static enum EXT_ABO_STATUS {
        VALID, INVALID, FAILED_TO_CHECK
    }

    /**
     * A negative code throws IllegalArgumentException. A non-local instance restores its
     * timestamps from the stored blob. Only if a blob was read completely does it take the
     * registry slot for its code, unregistering any other instance held there. Any read error is
     * swallowed and leaves the instance unregistered.
     */
    public ExternalAbo(int code, boolean local) {
        this.code = 0;
        if (code<0) {
            throw new IllegalArgumentException("supplied id must be >= 0!");
        }
        this.code = code;
        this.local = local;
        boolean found = false;
        if (!local) {
            synchronized (this) {
                try {
                    byte[] idata = App.getInstance().getAboModel().getData(this.code + 10000);
                    if (idata != null) {
                        DataInputStream is = new DataInputStream(new ByteArrayInputStream(idata));
                        // Zero stands for a null date, mirroring saveToStorage.
                        long tmp = is.readLong();
                        if (tmp == 0)
                            lastSeen = null;
                        else
                            lastSeen = new Date(tmp);
                        tmp = is.readLong();
                        if (tmp == 0)
                            lastCheck = null;
                        else
                            lastCheck = new Date(tmp);
                        readExtra(is);
                        found = true;
                    }
                } catch (Throwable ignored) {
                    ;
                }
            }

            if (found) {
                synchronized (instances) {
                    ExternalAbo tmp = instances.get(this.code);
                    if (tmp == null) {
                        instances.put(this.code, this);
                        App.getInstance().getAboModel().addDocAccessFilter(this);
                    } else if (tmp != this) {
                        instances.remove(this.code);
                        instances.put(this.code, this);
                        App.getInstance().getAboModel().removeDocAccessFilter(tmp);
                        App.getInstance().getAboModel().addDocAccessFilter(this);
                    }
                } // synchronized instances
            }
        }
    }

    public EXT_ABO_STATUS checkStatus() {
        EXT_ABO_STATUS result = EXT_ABO_STATUS.FAILED_TO_CHECK;
        // Up to three attempts while fetchStatus reports FAILED_TO_CHECK, with a 5-second sleep
        // after each failure, so the calling thread can block for 15 seconds of sleep alone.
        for (int i = 0; i < 3; i++) {
            result = fetchStatus();
            if (result != EXT_ABO_STATUS.FAILED_TO_CHECK)
                break;
            try {
                Thread.sleep(5000);
            } catch (Throwable ignored) {
            }
            Log.e("ExtAbo", "check retry " + (i + 1));
        }

        switch (result) {
            case VALID: {
                // A successful check stamps lastSeen with the current settings date and ends any
                // running grace period.
                this.lastSeen = getServerTime();
                this.lastCheck = null;
                synchronized (ExternalAbo.instances) {
                    ExternalAbo tmp = ExternalAbo.instances.get(code);
                    if (tmp == null) {
                        ExternalAbo.instances.put(code, this);
                    } else if (tmp != this) {
                        ExternalAbo.instances.remove(code);
                        ExternalAbo.instances.put(code, this);
                        App.getInstance().getAboModel().removeDocAccessFilter(tmp);
                    }
                    App.getInstance().getAboModel().addDocAccessFilter(this);
                }
                saveToStorage();

                App.getInstance().notifyDocAccessUpdated();

                JSONArray jarr = new JSONArray();
                try {
                    // Collects the ids of groups whose latest document this abo makes accessible,
                    // for the tracking event; an exception leaves the list partial.
                    for (PdfGroup group : App.getInstance().getAppState().getPdfPlaces().getGroups()) {
                        PdfDocument ltxt = group.latestDocument;
                        if (isAccessible(ltxt)) {
                            jarr.put(group.id);
                        }
                    }
                } catch (Throwable ignored) {
                }

                Date until = getValidUntil();
                String meta = getReceiptData();
                App.getInstance().getTracking().trackExtAboValid(this.local, jarr, until, meta);
                // After a VALID result the instance no longer counts as local.
                this.local = false;
            }
            break;

            case INVALID: {
                removeFromCache();

                App.getInstance().notifyDocAccessUpdated();

                // Removal is tracked only for instances that are not local.
                if (!local)
                    App.getInstance().getTracking().trackExtAboRemoved(false);
            }
            break;

            case FAILED_TO_CHECK:
            default: {
                // On failure the grace period starts only once, when the abo was seen before and
                // no grace period is running; nothing is removed here.
                if (lastSeen != null && lastCheck == null) {
                    lastCheck = getServerTime();
                    saveToStorage();
                }
                // don't invalidate ever
            }
        }

        return result;
    }

    public void clearAndRefresh() {
        removeFromCache();
        App.getInstance().notifyDocAccessUpdated();
        App.getInstance().getTracking().trackExtAboRemoved(true);
    }

    /**
     * Unregisters whichever instance holds this code, not necessarily this one, then deletes the
     * stored blob and saves the AboModel.
     */
    public void removeFromCache() {
        synchronized (instances) {
            ExternalAbo tmp = instances.get(code);
            instances.remove(code);
            if (tmp != null) {
                App.getInstance().getAboModel().removeDocAccessFilter(tmp);
            }
            AboModel ma = App.getInstance().getAboModel();
            if (ma != null) {
                ma.removeData(code + 10000);
                ma.save();
            }
        }
    }

    /**
     * Blob layout: lastSeen millis, then lastCheck millis (0 for null), then writeExtra's data;
     * any exception makes it return false.
     */
    public final synchronized boolean saveToStorage() {
        boolean result = false;
        try {
            AboModel ma = App.getInstance().getAboModel();
            int aboModelId = 10000 + code;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(bos);
            os.writeLong(lastSeen == null ? 0 : lastSeen.getTime());
            os.writeLong(lastCheck == null ? 0 : lastCheck.getTime());
            writeExtra(os);
            ma.putData(aboModelId, bos.toByteArray());
            result = ma.save();
        } catch (Throwable t) {
        }
        return result;
    }

    /**
     * Returns the first valid instance in ascending code order, since SparseArray keeps its keys
     * sorted. isValid may write storage while the registry lock is held.
     */
    public static ExternalAbo findActive() {
        List<ExternalAbo> tmp = new ArrayList<ExternalAbo>();
        synchronized (instances) {
            for (int index = 0; index < instances.size(); index++) {
                ExternalAbo abo = instances.get(instances.keyAt(index));
                if (abo.isValid())
                    return abo;
            }
        }
        return null;
    }

    /**
     * Every registered external abo, valid or not.
     */
    public static List<ExternalAbo> getAll() {
        List<ExternalAbo> result = new ArrayList<ExternalAbo>();
        synchronized (instances) {
            for (int index = 0; index < instances.size(); index++) {
                result.add(instances.valueAt(index));
            }
        }
        return result;
    }

    /**
     * Collects every instance for which isValid returns true, in ascending code order, under the
     * registry lock.
     */
    public static List<ExternalAbo> findAllActive() {
        List<ExternalAbo> result = new ArrayList<ExternalAbo>();
        synchronized (instances) {
            for (int index = 0; index < instances.size(); index++) {
                ExternalAbo abo = instances.get(instances.keyAt(index));
                if (abo.isValid()) {
                    result.add(abo);
                }
            }
        }
        return result;
    }

    /**
     * Every timestamp comparison in this class goes through this date, and subclasses may override
     * it.
     */
    protected Date getServerTime() {
        return Settings.getInstance().getCurrentDate();
    }

    protected abstract Date getValidUntil();

    protected abstract String getReceiptData();

    protected abstract EXT_ABO_STATUS fetchStatus();

    protected abstract boolean readExtra(DataInput is) throws IOException;

    protected abstract boolean writeExtra(DataOutput os) throws IOException;

    /**
     * Valid for 24 hours after lastSeen. After that, the first call starts a 7-day grace period by
     * stamping and saving lastCheck, and the abo stays valid until lastCheck is 7 days old.
     * Example: seen Monday 10:00 and called Tuesday 12:00 starts the grace period, which keeps it
     * valid until the next Tuesday 12:00. A zero or negative difference skips the 24-hour window
     * and fails the grace window.
     */
    public boolean isValid() {
        boolean result = false;
        if (lastSeen != null) {
            long diff = getServerTime().getTime() - lastSeen.getTime();
            if (diff > 0 && diff < 24 * 60 * 60 * 1000L)
                result = true; // immediate valid
			else if (lastCheck == null) {
				lastCheck = getServerTime();
				saveToStorage();
				result = true;
			} else { // aged
				diff = getServerTime().getTime() - lastCheck.getTime();
				if (diff > 0 && diff < 7 * 24 * 60 * 60 * 1000L)
					result = true;
			}
		}
		return result;
	}

	/**
	 * No check is needed only while lastSeen is between 0 and 24 hours old, inclusive, and no
	 * grace period is running; every other state, including never seen, returns true.
	 */
	public boolean needsCheck() {
		boolean result = true;
		if (lastSeen!=null && lastCheck==null) {
			long ls = getServerTime().getTime()-lastSeen.getTime();
			if (ls >= 0 && ls <= 24*60*60*1000L) result = false;
		}
		return result;
	}

}
