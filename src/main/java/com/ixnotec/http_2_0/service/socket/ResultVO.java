package com.ixnotec.http_2_0.service.socket;

/**
 * Reply to a device: the token and the text. The text starts as the placeholder "textvalue",
 * which ClientRequestHandler replaces with the escaped text after serializing.
 */
public class ResultVO {

    private String token;
    private String text = "textvalue";

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
