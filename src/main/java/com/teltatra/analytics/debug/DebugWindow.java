/*
 * Floating overlay that shows the debug text and lets the user drag it, pause updates, switch
 * between event and property mode, clear, filter and copy the log. Construction only inflates the
 * views; checkOverlayPermission puts the window on screen, first sending the user to the system
 * overlay setting when the permission is missing. The buttons call back into DebugManager, which
 * owns the records and the filter. DebugManager pushes the rebuilt text back through appendRecord,
 * which hands the view update to the main thread.
 */
package com.teltatra.analytics.debug;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.teltatra.analytics.R;
import com.teltatra.analytics.util.Logger;
import com.teltatra.core.base.ContextHolder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class DebugWindow implements View.OnClickListener, View.OnLongClickListener,
        View.OnTouchListener {

    /**
     * Raw screen coordinates of the last touch on the move handle, used to turn each move event
     * into a delta.
     */
    private int lastX;
    private int lastY;
    private final WindowManager windowManager;
    /**
     * When false, appendRecord drops incoming text, but records still collect in the buffer, so
     * the next update after resuming shows all of them.
     */
    private boolean running;
    private LinearLayout rootView;
    private TextView filterView;
    private TextView contentView;
    private ImageView switchView;
    private ScrollView scrollView;
    private Handler handler;
    private TextView typeView;
    /**
     * Created lazily by initLayoutParams; after that, x and y carry the dragged position.
     */
    private WindowManager.LayoutParams layoutParams = null;
    private Context context;
    /**
     * Cached display density; zero means it has not been read yet.
     */
    private float density;

    DebugWindow(Context context) {
        this.context = context;
        // Bound to the main looper so posted view updates run on the UI thread.
        handler = new Handler(Looper.getMainLooper());
        windowManager = (WindowManager)
                context.getSystemService(Context.WINDOW_SERVICE);
        initViews(context);
        running = true;
    }

    private void moveWindow(int dx, int dy) {
        if (rootView == null || windowManager == null) {
            return;
        }
        if (layoutParams == null) {
            initLayoutParams();
        }
        // Example: a drag of 30 px right and 10 px up adds 30 to x and subtracts 10 from y, then
        // re-lays the view in place.
        layoutParams.x += dx;
        layoutParams.y += dy;
        windowManager.updateViewLayout(rootView, layoutParams);
    }

    private void initViews(Context context) {
        rootView = (LinearLayout) LayoutInflater.from(context)
                .inflate(R.layout.analytics_debug_window, null);

        filterView = rootView.findViewById(R.id.adw_et_filter);
        contentView = rootView.findViewById(R.id.adw_tv_content);
        scrollView = rootView.findViewById(R.id.adw_sv_content);
        switchView = rootView.findViewById(R.id.adw_iv_switch);
        typeView = rootView.findViewById(R.id.adw_iv_type);
        // Starts with the event-mode label, matching DebugManager's default propertyMode of false.
        typeView.setText("统");
        rootView.findViewById(R.id.adw_iv_clear).setOnClickListener(this);
        rootView.findViewById(R.id.adw_iv_move).setOnTouchListener(this);
        rootView.findViewById(R.id.adw_iv_close).setOnClickListener(this);
        filterView.setOnClickListener(this);
        switchView.setOnClickListener(this);
        typeView.setOnClickListener(this);
        contentView.setOnLongClickListener(this);
        // Shows any filter already set, since the filter outlives earlier windows.
        setFilterLabel(DebugManager.getInstance().getFilterText());
    }

    private void handleDrag(MotionEvent event) {
        if (event == null) {
            return;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // ACTION_DOWN only records the start point; nothing moves until a move event
                // arrives.
                lastX = (int) event.getRawX();
                lastY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves by the difference from the previous event, then resets the reference
                // point, so the window follows the finger step by step.
                moveWindow((int)event.getRawX() - lastX, (int) event.getRawY() - lastY);
                lastX = (int) event.getRawX();
                lastY = (int) event.getRawY();
                break;
            default:
                break;
        }
    }

    private void hideKeyboard(EditText editText) {
        if (editText == null) {
            return;
        }
        InputMethodManager imm
                = (InputMethodManager) editText.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard only when it is serving this EditText; failures are logged instead of
        // thrown.
        if (imm != null && imm.isActive(editText)) {
            try {
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }

    private void highlightContent(String content, String filter) {
        if (contentView == null) {
            return;
        }
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(filter)) {
            contentView.setText(content);
        } else {
            // Matching runs on a lowercased copy, and the offsets it finds are applied to the
            // original text, so highlighting ignores case while the shown text keeps its case.
            SpannableString lowcaseSpan = new SpannableString(content.toLowerCase());
            SpannableString originString = new SpannableString(content);
            // The filter is matched literally, as in the record filtering
            Pattern pattern = Pattern.compile(Pattern.quote(filter.toLowerCase()));
            Matcher matcher = pattern.matcher(lowcaseSpan);
            // Every occurrence is coloured red; e.g. filter log in "login and logout" marks
            // offsets 0 to 3 and 10 to 13.
            while (matcher.find()) {
                int start = matcher.start();
                int end = matcher.end();
                originString.setSpan(new ForegroundColorSpan(Color.RED), start, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            contentView.setText(originString);
        }
    }

    private void showKeyboard(EditText editText) {
        if (editText == null) {
            return;
        }
        InputMethodManager imm
                = (InputMethodManager) editText.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
        }
    }

    private void setFilterLabel(String text) {
        // An empty filter shows a placeholder prompt instead of a blank label.
        if (TextUtils.isEmpty(text)) {
            filterView.setText("输入过滤词");
        } else {
            filterView.setText(text);
        }
    }

    private void initLayoutParams() {
        layoutParams = new WindowManager.LayoutParams();
        // From API 26 an app overlay must use TYPE_APPLICATION_OVERLAY; older releases use
        // TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        // Not focusable and not touch-modal, so key input and touches outside the overlay still
        // reach the app below.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        layoutParams.format = PixelFormat.TRANSLUCENT;

        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();

        // Three quarters of the screen wide and half of it high; e.g. 1080 by 1920 gives 810 by
        // 960.
        layoutParams.width = (int) (screenWidth * 0.75);
        layoutParams.height = (int) (screenHeight * 0.5);
        layoutParams.x = 0;
        layoutParams.y = 0;
    }

    private void clearLogs() {
        DebugManager.getInstance().clearRecords();
    }

    private void closeWindow() {
        // DebugManager.stop only resets its own state; removing the view here is what takes the
        // overlay off screen.
        windowManager.removeView(rootView);
        DebugManager.getInstance().stop();
    }

    private void showFilterDialog() {
        if (filterView == null || rootView == null) {
            return;
        }
        // The overlay is detached while the dialog is up. The dialog can't be cancelled, so its
        // positive button is the only way back; it re-adds the view with the same layout params,
        // which keeps the dragged position.
        windowManager.removeView(rootView);
        FrameLayout container = new FrameLayout(context);
        container.setPadding(dpToPx(16), 0, dpToPx(16), 0);
        final EditText input = new EditText(context);
        container.addView(input, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        new AlertDialog.Builder(context)
                .setTitle("输入过滤词")
                .setView(container)
                .setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String filter = input.getText().toString().trim();
                        windowManager.addView(rootView, layoutParams);
                        hideKeyboard(input);
                        // Applying the filter rebuilds the shown text through DebugManager; the
                        // label update follows.
                        DebugManager.getInstance().applyFilter(filter);
                        setFilterLabel(filter);
                        dialog.dismiss();
                    }
                })
                .show();
        showKeyboard(input);
    }

    private void toggleRunning() {
        if (switchView == null) {
            return;
        }
        // Only flips the flag and the icon; the buffer keeps collecting while paused.
        if (running) {
            switchView.setImageResource(R.drawable.analytics_ic_begin);
            running = false;
        } else {
            switchView.setImageResource(R.drawable.analytics_ic_pause);
            running = true;
        }
    }

    private void toggleType() {
        if (typeView == null) {
            return;
        }
        if (DebugManager.getInstance().isPropertyMode()) {
            typeView.setText("统");
            DebugManager.getInstance().setPropertyMode(false);
        } else {
            typeView.setText("性");
            DebugManager.getInstance().setPropertyMode(true);
        }
        // Clearing after the switch empties both the buffer and the shown text, so the new mode
        // starts blank.
        DebugManager.getInstance().clearRecords();
    }

    private void scrollToBottom() {
        if (scrollView == null || contentView == null) {
            return;
        }
        // Posted so the scroll runs after the new text is laid out; scrolling at once would use
        // the old content height.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                if (scrollView != null) {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            }
        });
    }

    int dpToPx(int dp) {
        // Density is read once, on first use. Example: density 2.75 and 16 dp gives 44.5,
        // truncated to 44; adding 0.5 rounds to the nearest pixel.
        if (density == 0) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            if (metrics != null) {
                density = metrics.density;
            }
        }
        return (int) (dp * density + 0.5f);
    }

    void showWindow() {
        if (layoutParams == null) {
            initLayoutParams();
        }
        // Each show resets the window to the top-left origin, unlike the re-add after the filter
        // dialog.
        layoutParams.x = 0;
        layoutParams.y = 0;
        windowManager.addView(rootView, layoutParams);
    }

    public void appendRecord(final String text) {
        // Callers may be on any thread, so the work is posted to the main-thread handler; the text
        // replaces the content rather than adding to it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (contentView == null || !running) {
                    return;
                }
                highlightContent(text, DebugManager.getInstance().getFilterText());
                scrollToBottom();
            }
        });
    }

    public void checkOverlayPermission() {
        // Overlay permission can only be checked at runtime from API 23; below that the window is
        // shown at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !Settings.canDrawOverlays(ContextHolder.getAppContext())) {
            // Opens the system overlay setting for this app's package.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + ContextHolder.getAppContext().getPackageName()));
            ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(
                    new Application.ActivityLifecycleCallbacks() {
                        @Override
                        public void onActivityCreated(@NonNull Activity activity,
                                                      @Nullable Bundle bundle) {

                        }

                        @Override
                        public void onActivityStarted(@NonNull Activity activity) {

                        }

                        @Override
                        public void onActivityResumed(@NonNull Activity activity) {
                            // Runs on the next activity resume in the app, such as on return from
                            // the settings screen. It shows the window if permission is now
                            // granted and otherwise stops, then unregisters itself either way so
                            // it fires only once.
                            if (!Settings.canDrawOverlays(ContextHolder.getAppContext())) {
                                Toast.makeText(context, "显示悬浮窗失败",
                                        Toast.LENGTH_LONG).show();
                                DebugManager.getInstance().stop();
                            } else {
                                showWindow();
                            }
                            ((Application) context.getApplicationContext())
                                    .unregisterActivityLifecycleCallbacks(this);
                        }

                        @Override
                        public void onActivityPaused(@NonNull Activity activity) {

                        }

                        @Override
                        public void onActivityStopped(@NonNull Activity activity) {

                        }

                        @Override
                        public void onActivitySaveInstanceState(@NonNull Activity activity,
                                                                @NonNull Bundle bundle) {

                        }

                        @Override
                        public void onActivityDestroyed(@NonNull Activity activity) {

                        }
                    });
            // Uses the context given at construction, which DebugManager.start supplies as an
            // Activity.
            context.startActivity(intent);
        } else {
            showWindow();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.adw_iv_clear) {
            clearLogs();
        } else if (id == R.id.adw_iv_close) {
            closeWindow();
        } else if (id == R.id.adw_iv_switch) {
            toggleRunning();
        } else if (id == R.id.adw_iv_type) {
            toggleType();
        } else if (id == R.id.adw_et_filter) {
            showFilterDialog();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.adw_tv_content) {
            try {
                ClipboardManager manager = (ClipboardManager)
                        ContextHolder.getAppContext()
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the shown, possibly filtered text with outer whitespace trimmed; any
                // failure shows a retry toast instead of throwing.
                manager.setText(contentView.getText().toString().trim());
                Toast.makeText(context, "上报信息已复制入剪切板", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(context, "复制失败，请重试", Toast.LENGTH_SHORT).show();
            }
        }
        // Returning false leaves the long click unconsumed.
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v == null) {
            return false;
        }
        if (v.getId() == R.id.adw_iv_move) {
            handleDrag(event);
            // Consuming the events on the move handle, starting with ACTION_DOWN, is what lets the
            // following move events reach this listener.
            return true;
        }
        return false;
    }
}
