package com.belravan.client.sdk.internal;

import android.os.Handler;
import android.os.Looper;
import com.belravan.client.sdk.SdkExternalNotifications;
import com.belravan.client.sdk.dataobjects.group.GroupId;
import com.belravan.client.sdk.dataobjects.group.GroupPhotoToUpload;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.group.SharedMediaInfo;
import com.belravan.client.sdk.dataobjects.group.SharedPhoto;
import com.belravan.client.sdk.dataobjects.picture.IPhotoInfo;
import com.belravan.client.sdk.internal.modules.retriesmodule.NetworkRetryModule;
import com.belravan.client.sdk.internal.modules.retriesmodule.NetworkRetryPolicy;
import com.belravan.client.sdk.internal.modules.retriesmodule.RetryInterceptor;
import com.belravan.client.sdk.util.Logger;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import info.quavinia.base.net.httpclient.StructContentUtil;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.puremvc.java.multicore.patterns.proxy.Proxy;

/**
 * Every request builds its own OkHttpClient around a RetryInterceptor for one policy type.
 * Response callbacks run on OkHttp's worker threads, so anything that must run on the main thread
 * is posted through mainHandler.
 */
public class ApiProxy extends Proxy implements IApiProxy,
		SdkInternalNotifications, SdkExternalNotifications {
	private Logger logger = new Logger(this);

	/**
	 * Shared by all instances and threads. Jackson's ObjectMapper is thread-safe for serialization
	 * once configured.
	 */
	private static ObjectMapper MAPPER = new ObjectMapper();
	NetworkRetryModule networkRetryModule;

	Handler mainHandler = new Handler(Looper.getMainLooper());


	@Override
	public Call startMediaSharingOnGroup(final GroupId groupId) {

		// A separate client per call keeps each request type under its own retry policy.
		RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.MediaSharingManagement);
		OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);
		OkHttpClient client = builder.build();

		HttpUrl.Builder urlBuilder = baseUrlBuilder()
				.addPathSegment("media_sharing")
				.addPathSegment("start_media_sharing.json");

		FormBody.Builder formBodyBuilder = baseFormBodyWithTokenAndSessionId()
				.add("group_id", groupId.getIdentifier());
		Request request = new Request.Builder()
				.url(urlBuilder.build())
				.post(formBodyBuilder.build())
				.build();

		Call call = buildNewCall(client, request);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// Both outcomes unregister the call, so a finished call always leaves
				// networkRetryModule.
				networkRetryModule.unregisterRetryCall(call);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				networkRetryModule.unregisterRetryCall(call);
				// The body can be read only once. Later steps must reuse jsonData or json rather
				// than calling string() again.
				String jsonData = response.body().string();

				final Map<String, Object> json = jsonToMap(jsonData);
				boolean success = response.isSuccessful();
				if (success) {

					updateServerTimeAndSession(json);

					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							SdkProxy sdkProxy = (SdkProxy) getFacade().retrieveProxy("SdkProxy");
							sdkProxy.getSharingSessionStateMachine().started(groupId);
						}
					});

				} else {
					// When this flag is true, the failure goes only to the state machine. The
					// unauthorized-access check and the session notification below are skipped.
					boolean shouldPassFailingDownSystem = false;
					String errorType = "SdkGeneralErrorType";

					// A null or empty body leaves errorType as SdkGeneralErrorType.
					if (json != null && json.size() > 0) {
						Map<String, Object> meta = StructContentUtil.getMap(json, "meta");
						String errorCode = StructContentUtil.getString(meta, "code");

						if (errorCode != null) {
							// Codes not listed here, like 400.0017 and 400.0015, keep the general
							// error type and go on to the session check.
							switch (errorCode) {
								case "400.0017":
									errorType = "SdkGeneralErrorType";
									break;
								case "400.0015":
									errorType = "SdkGeneralErrorType";
									break;
								case "400.0018":
									// another user is sharing on this group
									errorType = "SdkAnotherUserIsSharingInThisGroupErrorType";
									shouldPassFailingDownSystem = true;
									break;
								case "400.0028":
									// user is not authorised to share on this group
									errorType = "SdkUserIsNotAuthorizedToShareInThisGroupErrorType";
									shouldPassFailingDownSystem = true;
									break;
							}
						}
					}

					SdkProxy sdkProxy = (SdkProxy) getFacade().retrieveProxy("SdkProxy");
					// This runs directly on the callback thread, while started() on the success
					// path is posted to the main thread.
					sdkProxy.getSharingSessionStateMachine().startFailed(errorType);
					// When mandatoryAppUpdate(json) is true, the access check and the session
					// notification are both skipped.
					if (!shouldPassFailingDownSystem && !mandatoryAppUpdate(json)) {
						unauthorizedAccess(json, new AuthAccessCheckListener() {
							@Override
							public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
								// Only an authorized result notifies the session; an unauthorized
								// result does nothing here.
								if (accessAuthorized) {
									getSessionProxy().sessionOtherRelatedAPIFailedAndShouldNotify(true);
								}
							}
						});
					}
				}
			}
		});
		return call;
	}

	/**
	 * Receives the result of unauthorizedAccess. Callers notify the session only when access is
	 * authorized.
	 */
	public interface AuthAccessCheckListener {
		void onAuthAccessCheckCompleted(boolean accessAuthorized);
	}
	
	@Override
		public Call endMediaSharingOnGroup(final GroupId groupId) {
			// Stays null when groupId is null or a silence group. No request is sent then, so
			// callers must accept a null Call.
			Call call = null;
			if (groupId != null && !groupId.isSilenceGroupId()) {

				RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.MediaSharingManagement);
				OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);
				OkHttpClient client = builder.build();

				HttpUrl.Builder urlBuilder = baseUrlBuilder()
						.addPathSegment("media_sharing")
						.addPathSegment("end_media_sharing.json");

				FormBody.Builder formBodyBuilder = baseFormBodyWithTokenAndSessionId()
						.add("group_id", groupId.getIdentifier());
				Request request = new Request.Builder()
						.url(urlBuilder.build())
						.post(formBodyBuilder.build())
						.build();

				call = buildNewCall(client, request);
				call.enqueue(new Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
						networkRetryModule.unregisterRetryCall(call);
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException {
						networkRetryModule.unregisterRetryCall(call);
						String jsonData = response.body().string();
						Map<String, Object> json = jsonToMap(jsonData);

						boolean success = response.isSuccessful();
						if (success) {

							updateServerTimeAndSession(json);

							SdkProxy sdkProxy = (SdkProxy) getFacade().retrieveProxy("SdkProxy");
							final SdkGroup sdkGroup = sdkProxy.currentGroupInfoById(groupId);


							String userId = null;
							if (getLoggedInUser() != null) {
								userId = getLoggedInUser().getUserId();
							}
							// Shared media is cleared only for a logged-in user, and only when the
							// sharer is unknown (null) or is that same user.
							if (userId != null) {
								SharedMediaInfo sharedMediaInfo = sdkGroup.getSharedMediaInfo();
								if (sharedMediaInfo != null) {
									if (sharedMediaInfo.getUserId() == null || sharedMediaInfo.getUserId().equals(getLoggedInUser().getUserId())) {

										// This is cleared on the callback thread before the
										// notification is posted, so receivers on the main thread
										// see the group with no shared media.
										sdkGroup.setSharedMediaInfo(null);

										mainHandler.post(new Runnable() {
											@Override
											public void run() {
												sendNotification("SdkGroupSharingSessionEnded", sdkGroup);
											}
										});
									}
								}
							}
						} else {
							boolean shouldPassFailingDownSystem = false;

							if (json != null && json.size() > 0) {
								Map<String, Object> meta = StructContentUtil.getMap(json, "meta");
								String errorCode = StructContentUtil.getString(meta, "code");

								if (errorCode != null) {
									switch (errorCode) {
										// On end, only 400.0019 skips the session check. Every
										// other code goes through it.
										case "400.0019":
											shouldPassFailingDownSystem = true;
											break;
										case "400.0015":
											break;
									}
								}
							}
							if (!shouldPassFailingDownSystem && !mandatoryAppUpdate(json)) {
								unauthorizedAccess(json, new AuthAccessCheckListener() {
									@Override
									public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
										if (accessAuthorized) {
											getSessionProxy().sessionOtherRelatedAPIFailedAndShouldNotify(true);
										}
									}
								});
							}
						}
					}
				});
			}
			return call;
		}

	@Override
	public Call pauseMediaSharingOnGroup(GroupId groupId) {
		// Unlike endMediaSharingOnGroup, a null groupId throws here instead of returning null.
		Preconditions.checkNotNull(groupId);

		RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.MediaSharingManagement);
		OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);
		OkHttpClient client = builder.build();

		HttpUrl.Builder urlBuilder = baseUrlBuilder()
				.addPathSegment("media_sharing")
				.addPathSegment("pause_media_sharing.json");

		FormBody.Builder formBodyBuilder = baseFormBodyWithTokenAndSessionId()
				.add("group_id", groupId.getIdentifier());
		Request request = new Request.Builder()
				.url(urlBuilder.build())
				.post(formBodyBuilder.build())
				.build();

		Call call = buildNewCall(client, request);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				networkRetryModule.unregisterRetryCall(call);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				networkRetryModule.unregisterRetryCall(call);
				String jsonData = response.body().string();
				Map<String, Object> json = jsonToMap(jsonData);

				boolean success = response.isSuccessful();
				if (success) {
					// A successful pause only updates server time and session; the state machine
					// is not touched.
					updateServerTimeAndSession(json);
				} else {
					boolean shouldPassFailingDownSystem = false;
					
					if (json != null && json.size() > 0) {
						Map<String, Object> meta = StructContentUtil.getMap(json, "meta");
						String errorCode = StructContentUtil.getString(meta, "code");		
						
						if (errorCode != null) {
							switch (errorCode) {
								// Both listed cases leave the flag false, so every error code
								// reaches the session check.
								case "400.0019":
									shouldPassFailingDownSystem = false;
									break;
								case "400.0015":
									break;
							}
						}
						
					}
					
					if (!shouldPassFailingDownSystem && !mandatoryAppUpdate(json)) {
						unauthorizedAccess(json, new AuthAccessCheckListener() {
							@Override
							public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
								if (accessAuthorized) {
									getSessionProxy().sessionOtherRelatedAPIFailedAndShouldNotify(true);
								}
							}
						});
					}
				}
			}
		});
		return call;
	}

	@Override
	public Call resumeMediaSharingOnGroup(GroupId groupId) {
		Preconditions.checkNotNull(groupId);

		RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.MediaSharingManagement);
		OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);
		OkHttpClient client = builder.build();

		HttpUrl.Builder urlBuilder = baseUrlBuilder()
				.addPathSegment("media_sharing")
				.addPathSegment("resume_media_sharing.json");

		FormBody.Builder formBodyBuilder = baseFormBodyWithTokenAndSessionId()
				.add("group_id", groupId.getIdentifier());
		Request request = new Request.Builder()
				.url(urlBuilder.build())
				.post(formBodyBuilder.build())
				.build();

		Call call = buildNewCall(client, request);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				networkRetryModule.unregisterRetryCall(call);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				networkRetryModule.unregisterRetryCall(call);
				String jsonData = response.body().string();
				Map<String, Object> json = jsonToMap(jsonData);

				boolean success = response.isSuccessful();
				if (success) {
					updateServerTimeAndSession(json);

					SdkProxy sdkProxy = (SdkProxy) getFacade().retrieveProxy("SdkProxy");
					// Called on the callback thread, not posted to mainHandler.
					sdkProxy.getSharingSessionStateMachine().mediaSharingResumed();
				} else {
					boolean shouldPassFailingDownSystem = false;

					if (json != null && json.size() > 0) {
						Map<String, Object> meta = StructContentUtil.getMap(json, "meta");
						String errorCode = StructContentUtil.getString(meta, "code");

						if (errorCode != null) {
							switch (errorCode) {
								case "400.0019":
									shouldPassFailingDownSystem = false;
									break;
								case "400.0015":
									break;
							}
						}
					}

					if (!shouldPassFailingDownSystem && !mandatoryAppUpdate(json)) {
						unauthorizedAccess(json, new AuthAccessCheckListener() {
							@Override
							public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
								if (accessAuthorized) {
									getSessionProxy().sessionOtherRelatedAPIFailedAndShouldNotify(true);
								}
							}
						});
					}
				}
			}
		});
		return call;
	}



	// photo stuff

	@Override
	public void createPhoto(final GroupPhotoToUpload photo, final GroupId groupId, final WeakReference<IApiProxy.UploadTaskCompletionListener> weakListener) {

		RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.CreatePhoto);
		OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);
		OkHttpClient client = builder.build();

		HttpUrl.Builder urlBuilder = baseUrlBuilder()
				.addPathSegment("media_sharing")
				.addPathSegment("create_photo.json");

		final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");
		// The bytes are always sent as image/png with file name image.png. The form part name
		// comes from photoNameByType().
		RequestBody requestBody = RequestBody.create(MEDIA_TYPE_PNG, photo.getPhotoBytes());
		MultipartBody.Builder multipartBodyBuilder = baseMultipartBodyWithTokenAndSessionId()
				.addFormDataPart("group_id", groupId.getIdentifier())
				.addFormDataPart(photo.photoNameByType(), "image.png", requestBody);

		Request request = new Request.Builder()
				.url(urlBuilder.build())
				.post(multipartBodyBuilder.build())
				.build();

		// This call is built directly with client.newCall rather than buildNewCall. None of its
		// callbacks unregister it from networkRetryModule.
		final Call call = client.newCall(request);

		// The listener receives the call before enqueue, so it holds the call before any callback
		// can fire.
		if (weakListener.get() != null) {
			weakListener.get().onUploadCallCreated(call);
		}

		// Captured before enqueue so that both callbacks refer to the same photo info.
		final IPhotoInfo photoInfo = photo.getPhotoInfo();
		call.enqueue(new Callback() {
			// A transport failure reaches neither the listener nor the photos proxy.
			@Override
			public void onFailure(Call call, IOException e) {
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				String jsonData = response.body().string();
				final Map<String, Object> json = jsonToMap(jsonData);
				boolean success = response.isSuccessful();
				if (success) {
					Map<String, Object> dataResponse = StructContentUtil.getMap(json, "response");

					// Without a "response" object, a successful reply notifies no one.
					// photoCreated needs a non-empty "photo" map, but the listener is told success
					// either way.
					if (dataResponse != null) {
						Map<String, Object> photoInformation = StructContentUtil.getMap(dataResponse, "photo");
						if (photoInformation != null && photoInformation.size() > 0) {

							SharedPhoto sharedPhoto = SharedPhoto.from(photoInformation);

							ISharePhotosProxy photosProxy = ((ISharePhotosProxy) getFacade().retrieveProxy("SharePhotosProxy"));
							photosProxy.photoCreated(sharedPhoto, photoInfo);
						}

						if (weakListener.get() != null) {
							weakListener.get().onUploadTaskCompleted(call, true);
						}
					}

				} else {

					ISharePhotosProxy photosProxy = ((ISharePhotosProxy) getFacade().retrieveProxy("SharePhotosProxy"));
					// The photos proxy decides whether the session may be notified. When it
					// returns false, a null listener is passed below.
					final boolean shouldNotifySession = photosProxy.photoCreationFailedForAssetWithInfo(photoInfo);

					if (!mandatoryAppUpdate(json)) {
						// Unlike the other failure paths, the access check here is posted to the
						// main thread.
						Handler mHandler = new Handler(Looper.getMainLooper());
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								unauthorizedAccess(json, !shouldNotifySession ? null : new AuthAccessCheckListener() {
									@Override
									public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
										if (accessAuthorized) {
											getSessionProxy().sessionOtherRelatedAPIFailedAndShouldNotify(true);
										}
									}
								});
							}
						});

						// When a mandatory app update applies, the listener never gets a
						// completion call.
						if (weakListener.get() != null) {
							weakListener.get().onUploadTaskCompleted(call, false);
						}
					}
				}
			}
		});
	}

	@Override
	public Call shareGroupPhotoWithInfo(SharedMediaInfo sharedMediaInfo, final int photoIndex, final GroupId groupId) {

		RetryInterceptor retryInterceptor = buildInterceptor(NetworkRetryPolicy.PolicyType.ShareMedia);
		OkHttpClient.Builder builder = baseBuilderClient(retryInterceptor);
		OkHttpClient client = builder.build();

		HttpUrl.Builder urlBuilder = baseUrlBuilder()
				.addPathSegment("media_sharing")
				.addPathSegment("share_photo.json");

		FormBody.Builder formBodyBuilder = baseFormBodyWithTokenAndSessionId()
				.add("group_id", groupId.getIdentifier())
				.add("photo_id", sharedMediaInfo.getSharedPhoto().getPhotoId().getIdentifier());

		Map<String, Object> viewArgs = new HashMap<>();
		// A zoom scale of exactly 0 is left out of view_args rather than sent.
		if (sharedMediaInfo.getPicturePanZoomScale() != 0) {
			// Locale.US keeps a dot as the decimal mark, so 1.5 becomes "1.500000" and never
			// "1,500000". %f always gives six decimals.
			viewArgs.put("zoom_scale", String.format(Locale.US, "%f", sharedMediaInfo.getPicturePanZoomScale()));
		}
		// A center equal to POINT_ZERO is omitted, so only non-default coordinates are sent.
		if (!sharedMediaInfo.getPicturePanZoomCenter().equals(SharedMediaInfo.POINT_ZERO)) {
			viewArgs.put("x_center", String.format(Locale.US, "%f", sharedMediaInfo.getPicturePanZoomCenter().x));
			viewArgs.put("y_center", String.format(Locale.US, "%f", sharedMediaInfo.getPicturePanZoomCenter().y));
		}
		// Sent as "{}" when there are no view args or serialization throws, so view_args is always
		// present.
		String viewArgsStr = "{}";
		if (viewArgs.size() > 0) {
			try {
				viewArgsStr = MAPPER.writeValueAsString(viewArgs);
			} catch (Exception e) {
				System.err.println("can't create request string for view_args on share photo request");
				e.printStackTrace();
			}
		}
		logger.d("-sharing photo request with photo coords: " + viewArgsStr + " for photoId=" + sharedMediaInfo.getSharedPhoto().getPhotoId().getIdentifier());
		formBodyBuilder.add("view_args", viewArgsStr);

		Request request = new Request.Builder()
				.url(urlBuilder.build())
				.post(formBodyBuilder.build())
				.build();

		Call call = buildNewCall(client, request);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				networkRetryModule.unregisterRetryCall(call);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				networkRetryModule.unregisterRetryCall(call);
				String jsonData = response.body().string();
				Map<String, Object> json = jsonToMap(jsonData);

				boolean success = response.isSuccessful();
				if (success) {
					// Share success calls updateServerTime(json, true) instead of
					// updateServerTimeAndSession.
					updateServerTime(json, true);
				} else {
					ISharePhotosProxy photosProxy;
					photosProxy = ((ISharePhotosProxy) getFacade().retrieveProxy("SharePhotosProxy"));
					// This runs before the error code is read, so the photos proxy learns of every
					// failure, 400.0020 included.
					final boolean shouldNotifySession = photosProxy.photoSharingFailedForPhotoAtIndex(photoIndex);
					boolean shouldPassFailingDownSystem = false;
					if (json != null && json.size() > 0) {
						Map<String, Object> meta = StructContentUtil.getMap(json, "meta");
						String errorCode = StructContentUtil.getString(meta, "code");

						if (errorCode != null) {
							switch (errorCode) {
								case "400.0015":
									shouldPassFailingDownSystem = false;
									break;
								// Only 400.0020 skips the session check for a share. 400.0015 and
								// 400.0019 behave like unknown codes.
								case "400.0020":
									shouldPassFailingDownSystem = true;
									break;
								case "400.0019":
									shouldPassFailingDownSystem = false;
									break;
							}
						}

					}
					if (!shouldPassFailingDownSystem && !mandatoryAppUpdate(json)) {
						unauthorizedAccess(json, !shouldNotifySession ? null : new AuthAccessCheckListener() {
							@Override
							public void onAuthAccessCheckCompleted(boolean accessAuthorized) {
								if (accessAuthorized) {
									getSessionProxy().sessionOtherRelatedAPIFailedAndShouldNotify(true);
								}
							}
						});
					}
				}
			}
		});
		return call;
	}

}
