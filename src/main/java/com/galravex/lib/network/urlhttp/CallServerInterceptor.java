/*
 * Runs as the last link of the interceptor chain and performs the actual HTTP exchange with
 * HttpURLConnection. It appends URL parameters, applies the method, timeouts and headers, writes
 * the request body, then reads the status and body into a new Response. The call's EventListener,
 * if present, is notified after the status line and again after the body. I/O errors are not
 * caught here; they reach RealCall after the finally block has closed the streams and
 * disconnected.
 */
package com.galravex.lib.network.urlhttp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// 真正执行请求的拦截器，发送socket请求获取响应数据。主要是通过拼接请求参数到URL之中，创建HttpURLConnection实例，然后从中读取响应数据。
// 对于HttpURLConnection实例的创建，一些关键的参数有必要了解，在这里我们罗列出来：
//（1）connectTimeout
//  当通过HttpURLConnection.connect()连接一个URLConnection时，超过connectTimeout时间，则会抛出SocketTimeoutException。当connectTimeout值设置为0时，表示connection永不过期。
//（2）readTimeout
//  当从inputStream读取数据时，超过readTimeout还没完成读取的话，则会抛出SocketTimeoutException。当readTimeout值设置为0时，表示永不超时。
class CallServerInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = new Response();
        // The cast relies on the chain being the RealInterceptorChain that RealCall passes in.
        RealInterceptorChain realInterceptorChain = (RealInterceptorChain) chain;
        Call realCall = realInterceptorChain.call();
        EventListener listener = realCall.getEventListener();
        Request request = realInterceptorChain.request();
        InputStream is = null;
        BufferedReader reader = null;
        OutputStream os = null;
        HttpURLConnection connection = null;
        try {
            String url = HttpUtil.appendUrlAndParams(request.httpUrl.url, request.urlParams);
            URL mURL = new URL(url);
            String method = request.method;
            HttpUtil.printLog("--> " + method + " " + url);
            if (request.urlParams != null) {
                HttpUtil.printLog(request.urlParams.toString());
            }
            connection = (HttpURLConnection) mURL.openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(request.connectTimeOutMillis);
            connection.setReadTimeout(request.readTimeOutMillis);
            connection.setDoInput(true);
            //设置是否向HttpURLConnection输出，因为这里是要发送数据所以要设置为TRUE(post请求才需要设置)
            connection.setDoOutput(!"GET".equals(method));
            // Caching is allowed only for GET, so POST and other methods always go to the server.
            connection.setUseCaches("GET".equals(method));
            // 重定向
            connection.setInstanceFollowRedirects(true);
            // Custom headers are added before Content-Type, so a body's contentType replaces any
            // custom Content-Type: setRequestProperty overwrites a header, while
            // addRequestProperty appends to it.
            setCustomRequestHeaders(connection, request.requestHeaders);
            Map<String, List<String>> requestHeaders = null;
            if (request.requestBody != null) {
                //设置请求的类型（json）body转换为bytes数组
                connection.setRequestProperty("Content-Type", request.requestBody.contentType());
                byte[] bytes = request.requestBody.bodyBytes();
                HttpUtil.printLog(request.requestBody.bodyString());
                // 获取请求头
                requestHeaders = connection.getRequestProperties();
                // Request properties are read before getOutputStream because HttpURLConnection
                // refuses to return them once connected; a null byte array sends no body even
                // though Content-Type is set.
                if (bytes != null) {
                    //得到HttpURLConnection的输出流，发送请求数据（post）
                    os = connection.getOutputStream();
                    os.write(bytes);
                    os.flush();
                }
            } else {
                // 直接获取请求头
                requestHeaders = connection.getRequestProperties();
            }
            printHeaders(requestHeaders);
            // getResponseCode connects if needed and throws IOException when no valid response
            // arrives, which skips the listener calls and reaches RealCall as a failure.
            int code = connection.getResponseCode();

            response.code = code;
            response.responseMessage = connection.getResponseMessage();
            // 响应头收到之后调用
            if (listener != null) {
                listener.responseHeadersEnd(realCall, response);
            }

            HttpUtil.printLog("<-- " + code + " " + (code == 200 ? "OK" : response.responseMessage) + " " + url);

            // For non-200 codes the error stream is read instead; it may be null, which leaves
            // response.body null.
            if (code == 200) {
                is = connection.getInputStream();
            } else {
                // 错误流
                is = connection.getErrorStream();
            }

            if (is != null) {
                // No charset is given, so the platform default decodes the body.
                reader = new BufferedReader(new InputStreamReader(is));
                response.body = readResponseBody(reader);
                HttpUtil.printLog(response.body);
            }
            // 获取body数据 响应body数据读取完毕调用
            if (listener != null) {
                listener.responseBodyEnd(realCall, response.body != null ? response.body.length() : 0L);
            }
        } finally {
            // 关闭资源
            if (os != null) {
                os.close();
            }
            // Closing the reader also closes the input stream beneath it.
            if (reader != null) {
                reader.close();
            }

            if (connection != null) {
                connection.disconnect();
            }
            HttpUtil.printLog("<-- END HTTP");
        }
        return response;
    }

    private void setCustomRequestHeaders(HttpURLConnection connection, Map<String, List<String>> headers) {
        // Each value in a header's list is added separately, so a key with two values is sent
        // twice rather than replaced.
        if (headers == null || headers.isEmpty()) return;

        HttpUtil.checkThrowNullPointException(connection, "HttpURLConnection is null");

        Iterator<Map.Entry<String, List<String>>> iterator = headers.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<String>> entry = iterator.next();
            String key = entry.getKey();
            List<String> list = entry.getValue();
            for (String value : list) {
                connection.addRequestProperty(key, value);
            }
        }
    }

    private void printHeaders(Map<String, List<String>> headers) {
        if (headers != null && !headers.isEmpty()) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                String key = entry.getKey();
                String jointValue = entry.getValue().toString();
                String value = null;
                // A list such as [a, b] is printed as "Accept: a, b".
                if (jointValue.startsWith("[") && jointValue.endsWith("]")) {
                    value = jointValue.substring(jointValue.indexOf("[") + 1, jointValue.lastIndexOf("]"));
                } else {
                    value = jointValue;
                }
                HttpUtil.printLog(key + ": " + value);
            }
        }
    }

    private String readResponseBody(BufferedReader reader) throws IOException {
        String line;
        StringBuilder builder = new StringBuilder();
        // readLine drops line terminators, so "a\nb" becomes "ab" and the line structure is lost.
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }
        return builder.toString();
    }
}
