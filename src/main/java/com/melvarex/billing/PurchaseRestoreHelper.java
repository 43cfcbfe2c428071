/*
 * Restores a user's past Google Play purchases by reading the billing client's in-app and
 * subscription history and having a web service verify it. getPurchaseHistoryQuery resets all
 * shared state and returns a Runnable that queries in-app history and then subscription history,
 * turning each record into productId/purchaseToken JSON objects split into chunks of five.
 * Verification posts the in-app chunks one at a time, each next request sent from the previous
 * response, then the subscription chunks, accumulating product ids and subscription offers in
 * instance fields. When the last chunk answers, or a step fails, the result goes to the weakly
 * held RestorePurchaseCallback.
 */
package com.melvarex.billing;

import android.content.Context;
import android.content.ContextWrapper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.melvarex.model.AppParameters;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseRestoreHelper extends ContextWrapper
{
	/**
	 * Handles the response for one in-app chunk by appending the returned product id strings, then
	 * sending the next in-app chunk, starting the subscription chunks, or, when there are none,
	 * reporting the finished restore.
	 */
	private final WebserviceProxy.WebserviceProxyCallback inAppRequestCallback =
			new WebserviceProxy.WebserviceProxyCallback()
			{
				@Override
				public void onJSONObjectReturned( WebserviceProxy.WebserviceResult result )
				{
					// A response without a "products" key ends here, so no further chunk is
					// requested and the callback is not told.
					if ( !result.responseJsonObject.has( "products" ) )
					{
						return;
					}

					try
					{
						JSONArray productsArray = result.responseJsonObject.getJSONArray( "products" );

						for ( int i = 0; i < productsArray.length(); i++ )
						{
							productIds.add( productsArray.getString( i ) );
						}
					}
					catch ( JSONException e )
					{
						// A malformed array is logged and still counts as a handled chunk, so the
						// sequence moves on.
						e.printStackTrace();
					}

					// After incrementing, the counter names the next chunk; with 3 chunks the
					// values 1 and 2 trigger further requests and 3 ends the in-app phase.
					++inAppChunkCounter;

					if ( inAppChunkCounter < inAppChunkJsonLists.size() )
					{
						requestInAppVerificationAtChunkIndex( inAppChunkCounter );
					}
					else
					{
						if ( !subscriptionsChunkJsonLists.isEmpty() )
						{
							requestSubscriptionVerificationAtChunkIndex( 0 );
						}
						else
						{
							// Reached only when there are no subscription chunks; otherwise the
							// subscription callback delivers the final result.
							if ( restorePurchaseCallbackWeakReference.get() != null )
							{
								restorePurchaseCallbackWeakReference.get().onRestorePurchasesFinished(
										purchasedSubscriptionOffers, productIds );
							}
						}
					}
				}

				@Override
				public void onRequestBlocked()
				{
				}

				@Override
				public void onNetworkError( WebserviceProxy.WebserviceResult result )
				{
					// Network errors are reported as code 11 and service errors as code 1, the
					// same two codes reportRestorePurchaseFailed uses.
					if ( restorePurchaseCallbackWeakReference.get() != null )
					{
						restorePurchaseCallbackWeakReference.get().onRestorePurchasesFailed( 11 );
					}
				}

				@Override
				public void onServiceError( WebserviceProxy.WebserviceResult result )
				{
					if ( restorePurchaseCallbackWeakReference.get() != null )
					{
						restorePurchaseCallbackWeakReference.get().onRestorePurchasesFailed( 1 );
					}
				}
			};

	/**
	 * Handles the response for one subscription chunk: each returned entry becomes a
	 * PurchasedSubscriptionOffer, and after the last chunk these offers and the product ids from
	 * the in-app phase are delivered together.
	 */
	private final WebserviceProxy.WebserviceProxyCallback subscriptionRequestCallback =
			new WebserviceProxy.WebserviceProxyCallback()
			{
				@Override
				public void onJSONObjectReturned( WebserviceProxy.WebserviceResult result )
				{
					if ( !result.responseJsonObject.has( "subscriptions" ) )
					{
						return;
					}

					JSONArray subscriptionsArray = result.responseJsonObject.optJSONArray( "subscriptions" );

					for ( int i = 0; i < Objects.requireNonNull( subscriptionsArray ).length(); i++ )
					{
						JSONObject subscriptionJsonObject = subscriptionsArray.optJSONObject( i );

						// Missing keys read as an empty string or false through the opt getters;
						// offers that report isNil are left out.
						PurchasedSubscriptionOffer purchasedSubscriptionOffer =
								new PurchasedSubscriptionOffer.Builder( subscriptionJsonObject.optString( "productId" ) )
										.withPurchaseToken( subscriptionJsonObject.optString( "purchaseToken" ) )
										.withStartDate( subscriptionJsonObject.optString( "startDate" ) )
										.withEndDate( subscriptionJsonObject.optString( "endDate" ) )
										.isAutoRenewing( subscriptionJsonObject.optBoolean( "autoRenewing" ) )
										.build();

						if ( !purchasedSubscriptionOffer.isNil() )
						{
							purchasedSubscriptionOffers.add( purchasedSubscriptionOffer );
						}
					}

					// Counts the same way as the in-app phase: once the counter reaches the number
					// of subscription chunks the restore is complete.
					++subscriptionChunkCounter;

					if ( subscriptionChunkCounter < subscriptionsChunkJsonLists.size() )
					{
						requestSubscriptionVerificationAtChunkIndex( subscriptionChunkCounter );
					}
					else
					{
						if ( restorePurchaseCallbackWeakReference.get() != null )
						{
							restorePurchaseCallbackWeakReference.get().onRestorePurchasesFinished(
									purchasedSubscriptionOffers, productIds );
						}
					}
				}

				@Override
				public void onRequestBlocked()
				{
				}

				@Override
				public void onNetworkError( WebserviceProxy.WebserviceResult result )
				{
					if ( restorePurchaseCallbackWeakReference.get() != null )
					{
						restorePurchaseCallbackWeakReference.get().onRestorePurchasesFailed( 11 );
					}
				}

				@Override
				public void onServiceError( WebserviceProxy.WebserviceResult result )
				{
					if ( restorePurchaseCallbackWeakReference.get() != null )
					{
						restorePurchaseCallbackWeakReference.get().onRestorePurchasesFailed( 1 );
					}
				}
			};

	/**
	 * Every use checks get() for null; until setRestorePurchaseCallback is called it wraps null,
	 * so all results are dropped.
	 */
	private WeakReference<RestorePurchaseCallback> restorePurchaseCallbackWeakReference;
	/**
	 * Each inner list is a subList view of at most five records from
	 * fillSmallJsonArraysFromOrigin; the list is replaced, not mutated, when a history query
	 * returns records.
	 */
	private List<List<JSONObject>> inAppChunkJsonLists;
	private List<List<JSONObject>> subscriptionsChunkJsonLists;
	/**
	 * Accumulated across chunk responses and handed to the callback at the end; cleared at the
	 * start of each query and again before verification.
	 */
	private final List<String> productIds;
	private final List<PurchasedSubscriptionOffer> purchasedSubscriptionOffers;
	/**
	 * Index of the next chunk to verify in each list; reset to zero only in
	 * getPurchaseHistoryQuery.
	 */
	private int inAppChunkCounter;
	private int subscriptionChunkCounter;

	public PurchaseRestoreHelper( Context base )
	{
		super( base );

		restorePurchaseCallbackWeakReference = new WeakReference<>( null );
		inAppChunkJsonLists = new ArrayList<>();
		subscriptionsChunkJsonLists = new ArrayList<>();
		productIds = new ArrayList<>();
		purchasedSubscriptionOffers = new ArrayList<>();
	}

	public void setRestorePurchaseCallback( RestorePurchaseCallback listener )
	{
		this.restorePurchaseCallbackWeakReference = new WeakReference<>( listener );
	}

	/**
	 * Resets the counters and every list right away, so a new restore starts from empty state,
	 * then returns the two-step query as a Runnable for the caller to run. The in-app parameters
	 * are built now; the subscription parameters only inside the first response.
	 */
	public Runnable getPurchaseHistoryQuery( BillingClient backendBillingClient )
	{
		subscriptionChunkCounter = 0;
		inAppChunkCounter = 0;

		if ( !inAppChunkJsonLists.isEmpty() )
		{
			inAppChunkJsonLists.clear();
		}

		if ( !subscriptionsChunkJsonLists.isEmpty() )
		{
			subscriptionsChunkJsonLists.clear();
		}

		if ( !productIds.isEmpty() )
		{
			productIds.clear();
		}

		if ( !purchasedSubscriptionOffers.isEmpty() )
		{
			purchasedSubscriptionOffers.clear();
		}

		QueryPurchaseHistoryParams inAppQueryPurchaseHistoryParams =
				QueryPurchaseHistoryParams.newBuilder()
						.setProductType( BillingClient.ProductType.INAPP )
						.build();

		return () ->
		{
			backendBillingClient.queryPurchaseHistoryAsync( inAppQueryPurchaseHistoryParams,
					new PurchaseHistoryResponseListener()
					{
						@Override
						public void onPurchaseHistoryResponse(
								@NonNull BillingResult billingResult,
								@Nullable List<PurchaseHistoryRecord> purchases )
						{
							int errorCode = billingResult.getResponseCode();

							// Only SERVICE_UNAVAILABLE and ERROR abort the restore; any other
							// non-OK code continues with an empty in-app list so subscriptions are
							// still queried.
							if ( errorCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE ||
									errorCode == BillingClient.BillingResponseCode.ERROR )
							{
								reportRestorePurchaseFailed();
							}
							else
							{
								List<JSONObject> refactoredInAppnPurchases = new ArrayList<>();

								if ( errorCode == BillingClient.BillingResponseCode.OK && purchases != null )
								{
									for ( PurchaseHistoryRecord purchaseHistoryRecord : purchases )
									{
										try
										{
											// A record that fails to convert is logged and
											// skipped, leaving the others.
											refactoredInAppnPurchases.addAll( getPurchaseRecordJsonObjects(
													purchaseHistoryRecord ) );
										}
										catch ( JSONException e )
										{
											e.printStackTrace();
										}
									}
								}

								QueryPurchaseHistoryParams subscriptionQueryPurchaseHistoryParams =
										QueryPurchaseHistoryParams.newBuilder()
												.setProductType( BillingClient.ProductType.SUBS )
												.build();

								backendBillingClient.queryPurchaseHistoryAsync( subscriptionQueryPurchaseHistoryParams,
										new PurchaseHistoryResponseListener()
										{
											@Override
											public void onPurchaseHistoryResponse(
													@NonNull BillingResult billingResult,
													@Nullable List<PurchaseHistoryRecord> purchases )
											{
												List<JSONObject> refactoredSubsPurchases = new ArrayList<>();

												// Unlike the in-app step, any failure here just
												// yields no subscription records.
												if ( billingResult.getResponseCode() ==
														BillingClient.BillingResponseCode.OK && purchases != null )
												{
													for ( PurchaseHistoryRecord purchaseHistoryRecord : purchases )
													{
														try
														{
															refactoredSubsPurchases.addAll(
																	getPurchaseRecordJsonObjects(
																			purchaseHistoryRecord ) );
														}
														catch ( JSONException e )
														{
															e.printStackTrace();
														}
													}
												}

												// A kind with no records keeps its cleared chunk
												// list, so it is skipped during verification.
												boolean validPurchasesFound = false;

												if ( !refactoredInAppnPurchases.isEmpty() )
												{
													validPurchasesFound = true;

													inAppChunkJsonLists = fillSmallJsonArraysFromOrigin(
															refactoredInAppnPurchases );
												}

												if ( !refactoredSubsPurchases.isEmpty() )
												{
													validPurchasesFound = true;

													subscriptionsChunkJsonLists = fillSmallJsonArraysFromOrigin(
															refactoredSubsPurchases );
												}

												if ( validPurchasesFound )
												{
													requestPurchaseHistoryVerification();
												}
												else
												{
													// No records of either kind ends the restore with
													// two empty lists rather than a failure.
													if ( restorePurchaseCallbackWeakReference.get() != null )
													{
														restorePurchaseCallbackWeakReference.get().onRestorePurchasesFinished(
																new ArrayList<>(),
																new ArrayList<>() );
													}
												}
											}
										} );
							}
						}
					} );
		};
	}

	/**
	 * Produces one object per non-empty product id in the record, each carrying the record's
	 * shared purchase token; a record with products [a, b] and token t gives {a, t} and {b, t}.
	 */
	private List<JSONObject> getPurchaseRecordJsonObjects( PurchaseHistoryRecord purchaseRecord ) throws JSONException
	{
		List<JSONObject> result = new ArrayList<>();

		List<String> products = purchaseRecord.getProducts();

		for ( String sku : products )
		{
			if ( Utils.isEmptyString( sku ) )
			{
				continue;
			}

			JSONObject jsonObject = new JSONObject();
			jsonObject.put( "productId", sku );
			jsonObject.put( "purchaseToken", purchaseRecord.getPurchaseToken() );
			result.add( jsonObject );
		}

		return result;
	}

	// Splits the list into consecutive chunks of at most five entries
	private List<List<JSONObject>> fillSmallJsonArraysFromOrigin( List<JSONObject> origin )
	{
		// The chunk count is the size divided by five, rounded up: 12 entries give 12 / 5 = 2 plus
		// 1 for the remainder, so chunks [0,5), [5,10) and [10,12). An empty list yields no
		// chunks, and the sublists stay valid only while origin is unchanged.
		int originSize = origin.size();
		int chunkSize = 5;
		List<List<JSONObject>> smallJsonArrays = new ArrayList<>();
		int intArraysQuantity =
				( originSize % chunkSize > 0 ) ? ( originSize / chunkSize + 1 ) : originSize / chunkSize;

		for ( int i = 0; i < intArraysQuantity; i++ )
		{
			int startIndex = i * chunkSize;
			int length = Math.min( originSize - startIndex, chunkSize );
			smallJsonArrays.add( origin.subList( startIndex, startIndex + length ) );
		}

		return smallJsonArrays;
	}

	private void reportRestorePurchaseFailed()
	{
		// Defaults to code 1 and switches to 11 when Utils.isNetworkReachable reports no network.
		int errorCode = 1;

		if ( !Utils.isNetworkReachable( getBaseContext() ) )
		{
			errorCode = 11;
		}

		if ( restorePurchaseCallbackWeakReference.get() != null )
		{
			restorePurchaseCallbackWeakReference.get().onRestorePurchasesFailed( errorCode );
		}
	}

	/**
	 * Starts at the first in-app chunk if any, otherwise at the first subscription chunk, and the
	 * response callbacks carry the chain on. Counters are not reset here, so it relies on
	 * getPurchaseHistoryQuery having zeroed them.
	 */
	private void requestPurchaseHistoryVerification()
	{
		if ( !productIds.isEmpty() )
		{
			productIds.clear();
		}

		if ( !purchasedSubscriptionOffers.isEmpty() )
		{
			purchasedSubscriptionOffers.clear();
		}

		if ( !inAppChunkJsonLists.isEmpty() )
		{
			requestInAppVerificationAtChunkIndex( 0 );
		}
		else
		{
			if ( !subscriptionsChunkJsonLists.isEmpty() )
			{
				requestSubscriptionVerificationAtChunkIndex( 0 );
			}
		}
	}

	/**
	 * Sends the chunk at index, which must be below the number of in-app chunks, as a JSON array
	 * string under "inAppsHistory"; the answer arrives in inAppRequestCallback.
	 */
	private void requestInAppVerificationAtChunkIndex( final int index )
	{
		Map<String, String> params = new HashMap<>();

		params.put( "inAppsHistory",
				getJSONArrayFromList( inAppChunkJsonLists.get( index ) ).toString() );

		callWebserviceWithParams( params, inAppRequestCallback );
	}

	/**
	 * Same as the in-app request, but under "subsHistory" and answered in
	 * subscriptionRequestCallback.
	 */
	private void requestSubscriptionVerificationAtChunkIndex( final int index )
	{
		Map<String, String> params = new HashMap<>();

		params.put( "subsHistory", getJSONArrayFromList( subscriptionsChunkJsonLists.get( index ) ).toString() );

		callWebserviceWithParams( params, subscriptionRequestCallback );
	}

	private JSONArray getJSONArrayFromList( List<JSONObject> origin )
	{
		JSONArray jsonArray = new JSONArray();

		for ( JSONObject jsonObject : origin )
		{
			jsonArray.put( jsonObject );
		}

		return jsonArray;
	}

	/**
	 * Each chunk request builds and fires a new proxy against
	 * AppParameters.GOOGLE_PURCHASE_RESTORE_URL, and the response reaches the given callback.
	 */
	private void callWebserviceWithParams( Map<String, String> params,
			WebserviceProxy.WebserviceProxyCallback callback )
	{
		WebserviceProxy.WebserviceProxyBuilder webserviceProxyBuilder =
				new WebserviceProxy.WebserviceProxyBuilder( getApplicationContext(),
						AppParameters.GOOGLE_PURCHASE_RESTORE_URL )
						.withParameters( params ).responseCallback( callback );
		webserviceProxyBuilder.build().callWebservice();
	}
}
