/*
 * Draws a small translucent overlay with a plus button and a minus button, and turns taps on them
 * into calls to increaseFont and decreaseFont in the page of the WebView held in webView. Sizes
 * come from ReaderDrawables: the two square buttons sit side by side, and onMeasure reports
 * measuredHeight as the width and measuredWidth as the height to fit them. Taps pass through two
 * listeners: TouchPositionListener records where the finger went down, and FontSizeClickListener
 * tests that point against buttonRects when the click fires.
 */
package com.beltabex.bookplayer.activity.help;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.beltabex.bookplayer.drawing.ReaderDrawables;

public class FontSizeView extends View {
	
	WebView webView;
	Path path = new Path();
	
	ReaderDrawables settings = new ReaderDrawables(getContext(), false);
	int buttonSize = settings.sizes.icon;
    
    int measuredWidth;
    int measuredHeight;
    Rect [] buttonRects;
    Paint paint = new Paint();
    
    // Constructor invoked from within source code
    public FontSizeView(Context context) {
        super(context);
        int margin = settings.sizes.margin;
        // Example with icon 48 and margin 8: measuredWidth is 64 and measuredHeight is 120, so the
        // view is 120 wide and 64 tall.
        measuredWidth = buttonSize + 2 * margin;
        measuredHeight = 2 * buttonSize + 3 * margin;
        buttonRects = new Rect[2];
        // With those numbers, button 0 spans (8,8)-(56,56) and button 1 spans (64,8)-(112,56), one
        // margin apart.
        buttonRects[0] = new Rect(margin, margin, buttonSize + margin, buttonSize + margin);
        buttonRects[1] = new Rect(2 * margin + buttonSize, margin, 2 * margin + 2 * buttonSize, buttonSize + margin);
        TouchPositionListener touchListener = new TouchPositionListener();
        setOnTouchListener(touchListener);
        setOnClickListener(new FontSizeClickListener(touchListener));
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int stroke = settings.sizes.stroke;
        
        // The outer rectangle winds clockwise and every bar winds counter-clockwise, so under the
        // default winding fill the bars become holes cut out of the translucent background.
        path.addRect(0, 0, measuredHeight, measuredHeight, Path.Direction.CW);
        path.addRect(buttonRects[0].left, buttonRects[0].top + buttonSize / 2 - stroke / 2, 
        		buttonRects[0].right, buttonRects[0].top + buttonSize / 2 + stroke / 2, Path.Direction.CCW);
        // The vertical bar is split above and below the horizontal one so no area is covered
        // twice; an overlap would wind to -1 and be filled again, leaving a solid square in the
        // middle of the plus. With stroke 4 and the numbers above, the horizontal bar covers y 30
        // to 34 and the vertical pieces cover y 8 to 30 and 34 to 56.
        path.addRect(buttonRects[0].left + buttonSize / 2 - stroke / 2, buttonRects[0].top, 
        		buttonRects[0].left + buttonSize / 2 + stroke / 2, buttonRects[0].top + buttonSize / 2 - stroke / 2, Path.Direction.CCW);
        path.addRect(buttonRects[0].left + buttonSize / 2 - stroke / 2, buttonRects[0].bottom - buttonSize / 2 + stroke / 2, 
        		buttonRects[0].left + buttonSize / 2 + stroke / 2, buttonRects[0].bottom, Path.Direction.CCW);
        // Button 1 gets only a horizontal bar, which forms the minus sign.
        path.addRect(buttonRects[1].left, buttonRects[1].top + buttonSize / 2 - stroke / 2, 
        		buttonRects[1].right, buttonRects[1].top + buttonSize / 2 + stroke / 2, Path.Direction.CCW);
        
        paint.setStyle(Paint.Style.FILL);
        // Alpha 0x33 on black gives a faint shadow over the page.
        paint.setColor(0x33000000);
        canvas.drawPath(path, paint);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measuredHeight, measuredWidth);
    }
    
    public class TouchPositionListener implements OnTouchListener {

        int touchX;
        int touchY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Let onClick() use the MotionEvent data
            // by capturing these data in local fields
            touchX = (int) event.getX();
            touchY = (int) event.getY();

            // Must return false so that the click will proceed.
            return false;
        }
    }
    
    public class FontSizeClickListener implements OnClickListener {
    	
    	TouchPositionListener touchListener;
    	
    	public FontSizeClickListener(TouchPositionListener touchListener) {
    		super();
    		this.touchListener = touchListener;
    	}
    	
        @Override
        public void onClick(View v) {
            
            // Check whether the touch point lies within each button
            if (buttonRects[0].contains(touchListener.touchX, touchListener.touchY)) {
                webView.loadUrl("javascript:increaseFont();");
            } 
            if (buttonRects[1].contains(touchListener.touchX, touchListener.touchY)) {
                webView.loadUrl("javascript:decreaseFont();");
            }
        }
    }
}
