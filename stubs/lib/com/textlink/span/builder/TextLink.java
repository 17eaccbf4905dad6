// Stand-in for the link-builder library's link: a piece of text to make clickable, its colour and
// what a click on it does. TextLinkBuilder applies it.
package com.textlink.span.builder;

public class TextLink {

    public interface OnLinkClickListener {
        void onLinkClick(String clickedText);
    }

    final String text;
    int textColor;
    OnLinkClickListener listener;

    public TextLink(String text) {
        this.text = text;
    }

    public TextLink setTextColor(int color) {
        textColor = color;
        return this;
    }

    public TextLink setOnLinkClickListener(OnLinkClickListener listener) {
        this.listener = listener;
        return this;
    }
}
