// Stand-in for Freshdesk Hotline's FaqOptions: how the FAQ screen would be laid out.
package com.freshdesk.hotline;

public class FaqOptions {

    boolean categoriesAsGrid;
    boolean contactUsOnAppBar;
    boolean contactUsOnFaqScreens;
    boolean contactUsOnFaqNotHelpful;

    public FaqOptions showFaqCategoriesAsGrid(boolean show) {
        categoriesAsGrid = show;
        return this;
    }

    public FaqOptions showContactUsOnAppBar(boolean show) {
        contactUsOnAppBar = show;
        return this;
    }

    public FaqOptions showContactUsOnFaqScreens(boolean show) {
        contactUsOnFaqScreens = show;
        return this;
    }

    public FaqOptions showContactUsOnFaqNotHelpful(boolean show) {
        contactUsOnFaqNotHelpful = show;
        return this;
    }
}
