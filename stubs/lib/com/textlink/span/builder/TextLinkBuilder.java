// Stand-in for the link-builder library's builder: build() turns each occurrence of a link's text
// in the TextView into a coloured ClickableSpan that calls the link's listener.
package com.textlink.span.builder;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TextLinkBuilder {

    private final TextView textView;
    private final List<TextLink> links = new ArrayList<>();

    public TextLinkBuilder(TextView textView) {
        this.textView = textView;
    }

    public TextLinkBuilder addLink(TextLink link) {
        links.add(link);
        return this;
    }

    public void build() {
        SpannableString text = new SpannableString(textView.getText());
        String plain = text.toString();
        for (final TextLink link : links) {
            if (link.text == null || link.text.isEmpty()) {
                continue;
            }
            for (int at = plain.indexOf(link.text); at >= 0; at = plain.indexOf(link.text, at + link.text.length())) {
                text.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        if (link.listener != null) {
                            link.listener.onLinkClick(link.text);
                        }
                    }

                    @Override
                    public void updateDrawState(TextPaint paint) {
                        super.updateDrawState(paint);
                        if (link.textColor != 0) {
                            paint.setColor(link.textColor);
                        }
                    }
                }, at, at + link.text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        textView.setText(text);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
