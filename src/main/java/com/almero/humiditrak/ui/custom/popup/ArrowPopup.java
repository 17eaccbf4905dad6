/*
 * Shows an inflated layout inside a popup window with a downward arrow, placed directly above an
 * anchor view and centered on it. The constructor inflates the arrow frame, records the visible
 * window size and inserts the caller's content, giving the ContentCallback a chance to adjust it
 * first. showAt measures everything once, trims the height when the popup would not fit above the
 * anchor, sizes the body, moves the arrow under the anchor's center and shows the window.
 * Dismissal is forwarded to the DismissCallback.
 */
package com.almero.humiditrak.ui.custom.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.ralrovo.app.R;

public class ArrowPopup extends BasePopup implements PopupWindow.OnDismissListener {

    private Context hostContext;
    private ViewGroup arrowBody;
    private ImageView arrowUp, arrowDown;
    private int contentWidth, contentHeight;
    private int screenWidth, screenHeight;
    private boolean measured;
    private DismissCallback dismissCallback;
    private ContentCallback contentCallback;

    public ArrowPopup(Activity context, int contentView, ContentCallback contentCallback) {
        super(context);
        hostContext = context;
        initView(R.layout.arrow_layout);
        this.contentCallback = contentCallback;

        // The size comes from the visible display frame of the activity window, and
        // computeArrowOffset uses its width near the right edge.
        Rect rect = new Rect();
        context.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        screenWidth = rect.width();
        screenHeight = rect.height();
        addContent(contentView);
    }

    private void initView(int arrowLayout) {
        contentView = View.inflate(hostContext, arrowLayout, null);

        arrowDown = (ImageView) contentView.findViewById(R.id.arrow_down);
        arrowUp = (ImageView) contentView.findViewById(R.id.arrow_up);
        arrowBody = (ViewGroup) contentView.findViewById(R.id.arrow_body);

        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(contentView);
    }

    @Override
    public void onDismiss() {
        if(dismissCallback != null) {
            dismissCallback.onDismissed();
        }
    }

    /**
     * The callback sees the content before it is attached, so it can fill in its views; each call
     * adds one more child to the arrow body.
     */
    public void addContent(int contentView){
        ViewGroup content = (ViewGroup) ViewGroup.inflate(hostContext, contentView, null);
        content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if(contentCallback != null) {
            contentCallback.onContentAdded(content);
        }
        arrowBody.addView(content);
    }

    private void selectArrow(View arrowDown, View arrowUp, int arrowLeftMargin) {
        arrowDown.setVisibility(View.VISIBLE);
        arrowUp.setVisibility(View.INVISIBLE);

        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) arrowDown.getLayoutParams();
        param.leftMargin = arrowLeftMargin;
    }

    private void measureContent() {
        contentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only the first measurement is kept, so content that changes size after the first showAt
        // keeps its old width and height.
        if (!measured) {
            contentWidth = contentView.getMeasuredWidth();
            contentHeight = contentView.getMeasuredHeight();
            measured = true;
        }
    }

    public void showAt(View anchor) {
        View arrow = getArrowDown();
        applyDefaultStyle();
        Rect anchorRect = getAnchorRect(anchor);
        measureContent();
        // The arrow has a measured size here because measuring contentView also measured the arrow
        // inside it.
        int rootHeight = arrow.getMeasuredHeight();
        int rootWidth = arrow.getMeasuredWidth();
        int popWidth = contentWidth;
        // horizontally centred on the anchor, placed above it
        int xPos = anchorRect.centerX() - contentWidth / 2;
        int popHeight;
        // When the content is taller than the space above the anchor, the popup is cut to that
        // space minus two arrow heights; anchor top 300 and arrow height 20 give popHeight 260 and
        // yPos 40.
        if (contentHeight < anchorRect.top) {
            popHeight = contentHeight;
        } else {
            popHeight = anchorRect.top - rootHeight * 2;
        }
        // yPos uses the final popHeight, so a trimmed popup still ends at the anchor's top.
        int yPos = anchorRect.top - popHeight;

        ImageView upArrow = arrowUp;
        ImageView downArrow = arrowDown;

        applySize(popWidth, popHeight);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) arrowBody.getLayoutParams();
        // The body gets what remains after two arrow heights, so the arrow rows keep their size.
        params.height = popHeight - rootHeight * 2;
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        arrowBody.setLayoutParams(params);

        setOnDismissListener(this);

        selectArrow(downArrow, upArrow, computeArrowOffset(anchorRect, rootWidth));

        applyAnimationStyle();

        // Gravity 0 positions the window at xPos and yPos measured from the top-left.
        popupWindow.showAtLocation(anchor, 0, xPos, yPos);
    }

    private View getArrowDown() {
        return arrowDown;
    }

    private Rect getAnchorRect(View anchor) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1]
                + anchor.getHeight());
    }

    /**
     * Returns the arrow's left margin inside the popup. Centered case: contentWidth 400 and
     * arrowWidth 30 give 185. Near the left edge, an anchor center of 100 gives 100 - 15 = 85.
     * Near the right edge of a 1080-wide screen, a center of 1000 gives 400 - 80 - 15 = 305,
     * matching a popup pushed against that edge.
     */
    private int computeArrowOffset(Rect anchorRect, int arrowWidth) {
        int anchorCenter = anchorRect.centerX();

        int offset = 0;

        if (contentWidth / 2 > anchorCenter) {
            offset = anchorCenter - arrowWidth / 2;
        } else if (contentWidth / 2 > screenWidth - anchorCenter) {
            offset = contentWidth - (screenWidth - anchorCenter) - arrowWidth / 2;
        } else {
            offset = (contentWidth - arrowWidth) / 2;
        }

        return offset;
    }

    private void applyAnimationStyle() {
        popupWindow.setAnimationStyle(R.style.DrawerTip);
    }

    public void setDismissCallback(DismissCallback dismissCallback) {
        this.dismissCallback = dismissCallback;
    }

    public interface ContentCallback {
        public void onContentAdded(ViewGroup content);
    }

    public interface DismissCallback {
        public void onDismissed();
    }
}
