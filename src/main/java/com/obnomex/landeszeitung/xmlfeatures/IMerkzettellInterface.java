/*
 * Defines the Binder IPC contract for the bookmark feature. A caller wraps a remote IBinder with
 * Stub.asInterface, and each call is packed into a Parcel with the interface token, then unpacked
 * by Stub.onTransact in the receiving process. onTransact picks a case by transaction code, reads
 * the arguments in a fixed order, and calls MerkzettelManager, ArticleManager or the subclass's
 * bookmarkArticle. It replies with an int of 1 or 0 as the boolean result. Proxy sends only the
 * bookmarkArticle transaction; the other codes are handled on the receiving side alone.
 */
package com.obnomex.landeszeitung.xmlfeatures;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Date;

/**
 * Interface to support interprocess communication for the bookmark
 * (Merkzettel) feature.
 * 
 */
public interface IMerkzettellInterface extends IInterface
{

	/**
	 * Hands the article with the given article id and document id over to the
	 * article manager.
	 */
	boolean bookmarkArticle(String articleId, int documentId) throws RemoteException;

	/**
	 * Local-side IPC implementation stub class.
	 */
	public static abstract class Stub extends Binder implements
			IMerkzettellInterface
	{
		/**
		 * Every Proxy call writes this token and enforceInterface checks it, so both sides must
		 * use the same string.
		 */
		private static final String DESCRIPTOR = "com.obnomex.landeszeitung.xmlfeatures.IMerkzettellInterface";
		/**
		 * Codes are offsets from FIRST_CALL_TRANSACTION, and caller and onTransact must agree on
		 * each value, so renumbering one breaks existing callers.
		 */
		static final int TRANSACTION_addArticle = (Binder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_isArticleSaved = (Binder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_containsArticle = (Binder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_hasArticle = (Binder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_bookmarkArticle = (Binder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_detachBookmarkedArticle = (Binder.FIRST_CALL_TRANSACTION + 5);

		public static final int NO_FLAGS = 0;

		/**
		 * Construct the stub at attach it to the interface.
		 */
		public Stub()
		{
			// Registering the descriptor lets queryLocalInterface return this object directly to
			// callers in the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an Interface object.
		 */
		public static IMerkzettellInterface asInterface(IBinder obj)
		{
			if (obj == null)
				return null;
			// A matching local interface means the caller is in the same process and skips
			// parceling; otherwise a Proxy marshals calls through the binder.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null)) && (iin instanceof IMerkzettellInterface))
				return ((IMerkzettellInterface) iin);
			return new Proxy(obj);
		}

		/**
		 * Return this object as an IBinder object. If this is called on the
		 * local process, the object is returned directly.
		 */
		@Override
		public IBinder asBinder()
		{
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException
		{
			switch (code)
			{
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;
				case TRANSACTION_addArticle:
					data.enforceInterface(DESCRIPTOR);
					// Arguments are read in the order the caller wrote them: article id, document
					// id, page index, then the date as epoch milliseconds.
					String articleID = data.readString();
					int documentIDI = data.readInt();
					int pageIndexI = data.readInt();
					long dateMillis = data.readLong();
					Date dateI = new Date(dateMillis);
					boolean result = false;
					// Any Throwable from the manager leaves result false, and the reply still
					// reports no exception, so the caller only ever sees 1 or 0.
					try
					{
						Article a = new Article(articleID, documentIDI);
						Article aa = MerkzettelManager.getInstance3().addArticle(a, pageIndexI,
								dateI);
						if (aa != null)
							result = true;
					}
					catch (Throwable e)
					{

					}
					// The reply is the no-exception header followed by an int, which Proxy reads
					// back with readException and readInt.
					reply.writeNoException();
					reply.writeInt(result ? 1 : 0);
					return true;
				case TRANSACTION_isArticleSaved:
					data.enforceInterface(DESCRIPTOR);
					articleID = data.readString();
					documentIDI = data.readInt();
					result = false;
					try
					{
						Article a = new Article(articleID, documentIDI);
						Article aa = MerkzettelManager.getInstance3().findArticle(a);
						if (aa != null)
							result = true;
					}
					catch (Throwable e)
					{

					}
					reply.writeNoException();
					reply.writeInt(result ? 1 : 0);
					return true;
				case TRANSACTION_containsArticle:
					data.enforceInterface(DESCRIPTOR);
					// This case reads the document id and page index before the article id, unlike
					// the other cases.
					documentIDI = data.readInt();
					pageIndexI = data.readInt();
					articleID = data.readString();
					result = false;
					try
					{
						result = MerkzettelManager.getInstance3().containsArticle(
								documentIDI, pageIndexI, articleID);
					}
					catch (Throwable e)
					{

					}
					reply.writeNoException();
					reply.writeInt(result ? 1 : 0);
					return true;
				case TRANSACTION_hasArticle:
					data.enforceInterface(DESCRIPTOR);
					articleID = data.readString();
					// There is no try block here, so an exception from isReadId leaves onTransact
					// instead of becoming false.
					result = ArticleManager.getInstance().isReadId(articleID);
					reply.writeNoException();
					reply.writeInt(result ? 1 : 0);
					return true;
				case TRANSACTION_bookmarkArticle:
				{
					data.enforceInterface(DESCRIPTOR);
					articleID = data.readString();
					documentIDI = data.readInt();
					// This delegates to the abstract bookmarkArticle supplied by the concrete Stub
					// subclass and sends its result back unchanged.
					result = bookmarkArticle(articleID, documentIDI);
					reply.writeNoException();
					reply.writeInt(result ? 1 : 0);
					return true;
				}
				case TRANSACTION_detachBookmarkedArticle:
					data.enforceInterface(DESCRIPTOR);
					articleID = data.readString();
					documentIDI = data.readInt();
					result = false;
					try
					{
						Article a = new Article(articleID, documentIDI);
						// result becomes true as soon as markUnread returns without throwing.
						ArticleManager.getInstance().markUnread(a);
						result = true;
					}
					catch (Throwable e)
					{

					}
					reply.writeNoException();
					reply.writeInt(result ? 1 : 0);
					return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IMerkzettellInterface
		{
			private IBinder mRemote;

			Proxy(IBinder remote)
			{
				mRemote = remote;
			}

			@Override
			public IBinder asBinder()
			{
				return mRemote;
			}

			@Override
			public boolean bookmarkArticle(String docID, int pageIndex)
					throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result = false;
				try
				{
					// The token goes first, then the string and int in the order onTransact reads
					// them, so docID arrives as the article id and pageIndex as the document id.
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(docID);
					_data.writeInt(pageIndex);
					mRemote.transact(Stub.TRANSACTION_bookmarkArticle, _data,
							_reply, NO_FLAGS);
					_reply.readException();
					// Any nonzero int means true; readException rethrows an exception the remote
					// side reported.
					_result = 0 != _reply.readInt();
				}
				finally
				{
					// Recycling in finally returns both parcels to the pool even when transact or
					// readException throws.
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

		}
	}
}
