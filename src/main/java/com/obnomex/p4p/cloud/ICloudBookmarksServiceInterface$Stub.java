/*
 * Server side of a binder interface for bookmark queries: onTransact reads each call's arguments
 * from the incoming parcel, chosen by transaction code, after checking the interface token. The
 * constructor registers the object under DESCRIPTOR, and asBinder returns the object itself, so
 * the stub serves as both interface and binder. The getBookmarkById call parses a JSON string
 * through the bookmarks manager's shared factory.
 */
package com.obnomex.p4p.cloud;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Date;

import org.json.JSONObject;

public abstract class ICloudBookmarksServiceInterface$Stub extends Binder implements IInterface {
    /**
     * Callers must write this same token first, because enforceInterface compares the parcel's
     * token against it.
     */
    public static final String DESCRIPTOR = "com.obnomex.p4p.cloud.ICloudBookmarksServiceInterface";
    /**
     * Transaction codes 1 to 10 must stay unique and match the codes the calling side sends.
     */
    static final int TRANSACTION_countBookmarks = 6;
    static final int TRANSACTION_getBookmarkById = 9;
    static final int TRANSACTION_getBookmarkIdsForArticle = 7;
    static final int TRANSACTION_getBookmarkIdsForDate = 2;
    static final int TRANSACTION_getBookmarkIdsForDateByPdfGroupId = 3;
    static final int TRANSACTION_getBookmarkIdsForPdfGroupId = 1;
    static final int TRANSACTION_getDeflatedBase64 = 8;
    static final int TRANSACTION_isBookmarked = 4;
    static final int TRANSACTION_removeBookmarkIdsForPdfId = 5;
    static final int TRANSACTION_triggerSync = 10;

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        CloudBookmarksManagerFactory factory;
        String data2;
        CloudBookmark bookmark;
        Throwable th;
        switch (code) {
            case TRANSACTION_getBookmarkIdsForPdfGroupId /* 1 */:
                // enforceInterface throws SecurityException when the token differs, before any
                // argument is read; the reads that follow must use the same order and types the
                // caller wrote, or the parcel is misread.
                data.enforceInterface(DESCRIPTOR);
                data.readInt();
                data.readInt();
                new Date(data.readLong());
                data.readInt();
                throw null;
            case TRANSACTION_getBookmarkIdsForDate /* 2 */:
                data.enforceInterface(DESCRIPTOR);
                data.readInt();
                data.readInt();
                throw null;
            case TRANSACTION_getBookmarkIdsForDateByPdfGroupId /* 3 */:
                data.enforceInterface(DESCRIPTOR);
                data.readInt();
                data.readInt();
                throw null;
            case TRANSACTION_isBookmarked /* 4 */:
                data.enforceInterface(DESCRIPTOR);
                data.readInt();
                data.readInt();
                data.readString();
                throw null;
            case TRANSACTION_removeBookmarkIdsForPdfId /* 5 */:
                data.enforceInterface(DESCRIPTOR);
                data.readInt();
                data.readInt();
                data.readString();
                throw null;
            case TRANSACTION_countBookmarks /* 6 */:
                data.enforceInterface(DESCRIPTOR);
                data.readInt();
                data.readInt();
                data.readString();
                throw null;
            case TRANSACTION_getBookmarkIdsForArticle /* 7 */:
                data.enforceInterface(DESCRIPTOR);
                data.readInt();
                data.readInt();
                throw null;
            case TRANSACTION_getDeflatedBase64 /* 8 */:
                data.enforceInterface(DESCRIPTOR);
                data.readInt();
                throw null;
            case TRANSACTION_getBookmarkById /* 9 */:
                data.enforceInterface(DESCRIPTOR);
                // The argument is a bookmark as a JSON string, parsed with the same factory used
                // for file metadata.
                data2 = data.readString();
                factory = CloudBookmarksManager.getFactory();
                bookmark = null;
                try {
                    bookmark = factory.parseBookmark(new JSONObject(data2));
                } catch (Throwable t) {
                    th = t;
                    th.printStackTrace();
                    bookmark.cloudFile.getLocalFile();
                    throw null;
                }
                bookmark.cloudFile.getLocalFile();
                throw null;
            case TRANSACTION_triggerSync /* 10 */:
                data.enforceInterface(DESCRIPTOR);
                throw null;
            // This code is the standard binder interface query, and replying with DESCRIPTOR tells
            // callers which interface this binder implements.
            case 1598968902:
                reply.writeString(DESCRIPTOR);
                return true;
            default:
                // Other codes go to Binder, which handles its built-in transactions and returns
                // false for unknown ones.
                return super.onTransact(code, data, reply, flags);
        }
    }

    public ICloudBookmarksServiceInterface$Stub() {
        // attachInterface lets queryLocalInterface with DESCRIPTOR return this object directly to
        // callers in the same process.
        attachInterface(this, DESCRIPTOR);
    }

    @Override // android.os.IInterface
    public IBinder asBinder() {
        return this;
    }
}
