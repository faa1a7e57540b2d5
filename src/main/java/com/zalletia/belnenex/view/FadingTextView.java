/*
 * An EditText whose text fades out over a duration taken from a resource integer, after which the
 * text is handed to an Interceptor and cleared. Each non-empty text change restarts the fade, so
 * text is committed only once changes stop for the whole duration. The Interceptor also sees key
 * events before the input method does, and every touch event is refused.
 */
package com.zalletia.belnenex.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;

import com.acer.belnenex.R;

@SuppressLint("AppCompatCustomView")
public final class FadingTextView extends EditText {

    /**
     * 淡出动画
     */
    private final AlphaAnimation fadeAnimation = new AlphaAnimation(1.0f, 0.0f);

    /**
     * Optional: both hooks check for null. Without an interceptor, keys get the default handling
     * and faded text is simply cleared.
     */
    private Interceptor interceptor;

    public FadingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (interceptor != null && interceptor.onKeyIntercepted(keyCode, event)) {
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false for every event keeps touches from reaching EditText's own handling.
        return false;
    }

    public void setInterceptor(Interceptor interceptor) {
        this.interceptor = interceptor;
    }

    /**
     * 初始化文本框的淡出动画。当文本框内容改变时，自动开始淡出动画。淡出结束后清空文本内容。
     */
    private void initView() {
        fadeAnimation.setDuration(getContext().getResources().getInteger(R.integer.fading_text_timeout));
        // Fill-after holds the fully transparent end state until reset() rewinds the animation for
        // the next fade.
        fadeAnimation.setFillAfter(true);
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (interceptor != null) {
                    // The text is read before it is cleared. The boolean returned by
                    // onTextCommitted is not used.
                    interceptor.onTextCommitted(getText());
                }
                setText("");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        setAnimation(fadeAnimation);
    }

    /**
     * 开始淡出动画。执行之前先重置动画，然后执行。
     */
    private void startFade() {
        // Resetting first lets a change in the middle of a fade start again from full opacity and
        // the full duration.
        fadeAnimation.reset();
        fadeAnimation.start();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Empty text is skipped, so the setText("") after a fade does not start another cycle.
        if (!TextUtils.isEmpty(text)) {
            startFade();
        }
    }


    public interface Interceptor {
        boolean onKeyIntercepted(int keyCode, KeyEvent event);

        boolean onTextCommitted(CharSequence commitText);
    }
}
