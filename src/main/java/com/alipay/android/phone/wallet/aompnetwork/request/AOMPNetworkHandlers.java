/*
 * Static helpers that send H5 HTTP requests through H5NetworkManager with a timeout, decide
 * whether an app may use plain http, and follow 301 and 302 redirects. handleRedirectRequest reads
 * the Location header and checks an http target with enableHttpRequest. It then rebuilds the
 * request with requestFactory, sends it with doRequest and recurses while the answer is another
 * 301 or 302.
 */
package com.alipay.android.phone.wallet.aompnetwork.request;

import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.ariver.app.api.App;
import com.alibaba.ariver.kernel.common.utils.BundleUtils;
import com.alibaba.ariver.kernel.common.utils.RVLogger;
import com.alibaba.ariver.resource.api.models.AppInfoScene;
import com.alipay.mobile.common.transport.h5.H5HttpUrlRequest;
import com.alipay.mobile.common.transport.h5.H5HttpUrlResponse;
import com.alipay.mobile.common.transport.h5.H5NetworkManager;
import com.alipay.mobile.nebula.util.H5Utils;
import com.alipay.mobile.nebulaappproxy.utils.net.TinyAppNetSecurityUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.SneakyThrows;

import org.apache.http.Header;

public class AOMPNetworkHandlers {
    public static final int REQUEST_REDIRECT_CODE_301 = 301;
    public static final int REQUEST_REDIRECT_CODE_302 = 302;
    /**
     * Hops followed at most for one request; the answer past them is returned as it is.
     */
    public static final int MAX_REDIRECTS = 20;

    @SneakyThrows
    public static H5HttpUrlResponse doRequest(H5HttpUrlRequest request, int timeOut) {
        Future<H5HttpUrlResponse> future = new H5NetworkManager(H5Utils.getContext()).enqueue(request);
        try {
            return future.get(timeOut, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            request.cancel();
            throw new TimeoutException("请求超时");
        }
    }

    /**
     * Only the emptiness of url is checked, and a null app gives false. Otherwise http is allowed
     * unless the app is forced to SSL. A forced app is allowed only when its start params set
     * ignoreHttpReqPermission and the scene is DEBUG, so the flag without DEBUG still gives false.
     */
    public static boolean enableHttpRequest(String url, App app) {
        boolean enable = false;
        if (!TextUtils.isEmpty(url) && app != null) {
            enable = true;
            boolean ignoreReqPermission = BundleUtils.getBoolean(app.getStartParams(), "ignoreHttpReqPermission", false);
            AppInfoScene scene = AppInfoScene.extractScene(app.getStartParams());
            if ((!ignoreReqPermission || !AppInfoScene.DEBUG.equals(scene))
                    && TinyAppNetSecurityUtils.isForceUseSSL(app.getAppId())) {
                enable = false;
            }
        }
        return enable;
    }

    /**
     * Follows the Location header of a redirect response. Returns resp unchanged when no header or
     * target is found, when the target is plain http and enableHttpRequest refuses it for the
     * app, and after MAX_REDIRECTS hops; redirects counts the hops already followed.
     */
    public static H5HttpUrlResponse handleRedirectRequest(H5HttpUrlResponse resp, H5HttpUrlRequest h5HttpUrlRequest, int timeout,
                                                          App app, int redirects) {
        String redirectUrl = "";
        H5HttpUrlResponse respRedirect = resp;
        if (resp.getHeader() != null) {
            redirectUrl = resp.getHeader().getHead("location");
            if (TextUtils.isEmpty(redirectUrl)) {
                redirectUrl = resp.getHeader().getHead("Location");
            }
        }
        RVLogger.d("AOMPNetworkHandlers", "checkpoint 1 redirect url = " + redirectUrl);
        // regionMatches ignores case over five characters, so HTTP: is checked too, while https:
        // differs at the fifth character and needs no permission. Starting from redirects 0, hops
        // 0 through 19 are followed, so at most 20 extra requests go out.
        if (!TextUtils.isEmpty(redirectUrl) && redirects < MAX_REDIRECTS
                && (!redirectUrl.regionMatches(true, 0, "http:", 0, 5) || enableHttpRequest(redirectUrl, app))) {
            RVLogger.d("AOMPNetworkHandlers", "checkpoint 2 redirect url = " + redirectUrl);
            // The new request copies method, headers, body, link type, H2, capture and tags from
            // the original request. Its Cookie and Authorization headers were meant for the
            // original host, so they are left out for another host.
            ArrayList<Header> headers = h5HttpUrlRequest.getHeaders();
            // Hosts are compared with the first request, not the previous hop, because every
            // recursion passes the original request down. A relative Location has a null host and
            // so counts as another host.
            if (headers != null && !TextUtils.equals(Uri.parse(redirectUrl).getHost(), Uri.parse(h5HttpUrlRequest.getUrl()).getHost())) {
                headers = new ArrayList<>(headers);
                for (Iterator<Header> it = headers.iterator(); it.hasNext(); ) {
                    String name = it.next().getName();
                    if ("Cookie".equalsIgnoreCase(name) || "Authorization".equalsIgnoreCase(name)) {
                        it.remove();
                    }
                }
            }
            H5HttpUrlRequest requestRedirect = requestFactory(
                    redirectUrl, h5HttpUrlRequest.getRequestMethod(), headers,
                    h5HttpUrlRequest.getReqData(),
                    h5HttpUrlRequest.linkType,
                    h5HttpUrlRequest.isUseSystemH2(), h5HttpUrlRequest.isCapture(), h5HttpUrlRequest.getTags());

            // A timeout here is not caught, so it leaves every recursion level and the caller gets
            // the exception instead of the last response.
            respRedirect = doRequest(requestRedirect, timeout);
            if (respRedirect != null && respRedirect.getStatusLine() != null) {

                int responseCode = respRedirect.getStatusLine().getStatusCode();
                RVLogger.d("AOMPNetworkHandlers", "responseCode = " + responseCode);
                // Other statuses, including other 3xx codes, come back as they are.
                if (responseCode == AOMPNetworkHandlers.REQUEST_REDIRECT_CODE_301
                        || responseCode == AOMPNetworkHandlers.REQUEST_REDIRECT_CODE_302) {
                    respRedirect = handleRedirectRequest(respRedirect, h5HttpUrlRequest, timeout, app, redirects + 1);
                }

            }
        }

        return respRedirect;
    }

    public static H5HttpUrlRequest requestFactory(
            String url, String requestMethod,
            ArrayList<Header> headers, byte[] reqData,
            int linkType, boolean useH2Req, boolean isCapture, Map<String, String> tags) {
        // A null header list leaves the new request's default headers, and every built request has
        // async monitor logging on.
        H5HttpUrlRequest request = new H5HttpUrlRequest(url);

        request.setRequestMethod(requestMethod);

        if (headers != null) {
            request.setHeaders(headers);
        }

        request.setUseSystemH2(useH2Req);
        request.linkType = linkType;

        request.setReqData(reqData);
        request.setTags(tags);
        request.setAsyncMonitorLog(true);
        request.setCapture(isCapture);

        return request;
    }
}
