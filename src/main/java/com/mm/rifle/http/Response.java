/*
 * Holds the status code and body text of one HTTP call.
 */
package com.mm.rifle.http;

public class Response {

    private int code;
    private String responseStr;

    public Response(int responseCode, String responseStr) {
        this.code = responseCode;
        this.responseStr = responseStr;
    }

    public int getCode() {
        return code;
    }

    public String getBody() {
        return responseStr;
    }

    /**
     * True only for 2xx codes; the code 0 that executeWithInterceptors returns after an
     * IOException counts as a failure.
     */
    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    @Override
    public String toString() {
        return "Response{" +
                "code=" + code +
                ", responseStr='" + responseStr + '\'' +
                '}';
    }
}
