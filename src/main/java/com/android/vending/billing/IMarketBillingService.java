/*
 * Carries one remote call over Binder: a request Bundle goes in and a response Bundle comes back.
 * Stub is the service side. Its onTransact unpacks the incoming Parcel, calls the implementation's
 * sendBillingRequest and writes the reply. Proxy is the caller side: it writes the same layout,
 * transacts and reads the reply. asInterface returns the object itself when the binder lives in
 * this process, and wraps the binder in a Proxy otherwise. Both sides put an int flag before each
 * Bundle, 1 when one follows and 0 for null, so a null request or response crosses as a bare 0.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The market's in-app billing service interface (billing protocol version 2), written out as the
 * Java that its one-method AIDL describes: a request Bundle in, a response Bundle out.
 */
public interface IMarketBillingService extends IInterface {
	public Bundle sendBillingRequest(Bundle bundle) throws RemoteException;

	public static abstract class Stub extends Binder implements IMarketBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";
		/**
		 * Stub and Proxy both use this code, so the two sides agree on which call a transaction
		 * is; any other code falls through to Binder's default handling.
		 */
		static final int TRANSACTION_sendBillingRequest = IBinder.FIRST_CALL_TRANSACTION;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IMarketBillingService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// A local hit means the service runs in this process, so calls go straight to the
			// object with no parceling.
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IMarketBillingService) {
				return (IMarketBillingService) local;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code != TRANSACTION_sendBillingRequest) {
				return super.onTransact(code, data, reply, flags);
			}
			// Checks the interface token that Proxy writes first, so a parcel meant for another
			// interface is rejected before any field is read.
			data.enforceInterface(DESCRIPTOR);
			Bundle request = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
			Bundle response = sendBillingRequest(request);
			// Written ahead of the payload because Proxy calls readException before it reads the
			// flag and the Bundle.
			reply.writeNoException();
			if (response != null) {
				reply.writeInt(1);
				response.writeToParcel(reply, 0);
			} else {
				reply.writeInt(0);
			}
			return true;
		}

		private static class Proxy implements IMarketBillingService {
			private final IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public Bundle sendBillingRequest(Bundle bundle) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (bundle != null) {
						data.writeInt(1);
						bundle.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					// Flags 0 makes this a two-way call, so the reply parcel is filled when
					// transact returns.
					mRemote.transact(TRANSACTION_sendBillingRequest, data, reply, 0);
					reply.readException();
					return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
