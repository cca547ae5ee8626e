/*
 * Builds the incoming-call screen in code from the call data that CallService holds, and closes at
 * once when that data or the current call id is missing. onCreate reads the caller's name, id and
 * video flag, picks theme colours, lays out labels, a letter avatar, two option tiles and two
 * round action buttons, then starts a background avatar load and registers the call-end receiver,
 * which onDestroy unregisters. Each button carries an OptionClickListener built with this activity
 * and an index from 0 to 3. dismissKeyguardThen and sendQuickReply are public actions that other
 * classes can call on this screen.
 */
package com.galrirel.app;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.PostedTask;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.QuickReplyDone;

import java.util.Map;

import receivers.CallEndReceiver;

import tasks.AvatarLoadTask;
import tasks.QuickReplyTask;

import util.KeyguardDismissListener;
import util.LockScreenHelper;
import app.bridge.NetUtil;
import app.bridge.NotifyHelper;
import util.OptionClickListener;
import app.bridge.ReplyQueue;

/**
 * Full-screen incoming-call screen, shown over the lock screen, with
 * "Remind me", "Message", Decline and Accept actions.
 */
public class IncomingCallActivity extends Activity {
    /**
     * Four fixed short reply texts, kept in a public static array so they can be read without an
     * instance of this activity.
     */
    public static final String[] QUICK = {
        "Can't talk now. What's up?",
        "I'll call you right back",
        "I'll call you later",
        "Can't talk now. Call me later?"
    };
    /**
     * Theme colours are set once in onCreate before any view is built; label, actionButton and
     * optionButton read them, and they hold 0 until then.
     */
    public int backgroundColor;
    public int primaryTextColor;
    public int secondaryTextColor;
    public int labelColor;
    public boolean isDarkTheme = true;

    /**
     * Pixels per dp, used for every size: at density 2.75 a 72 dp button is (int)(72*2.75) = 198
     * px. It stays 0 until onCreate sets it.
     */
    public float density;
    public boolean isVideoCall;
    /** Receives com.galrirel.CALL_UI_END while this screen is alive. */
    public final CallEndReceiver callEndReceiver = new CallEndReceiver(3, this);
    /**
     * Identity fields start as empty strings rather than null, so the isEmpty checks in onCreate
     * need no null test.
     */
    public String callId = "";
    public String senderId = "";
    public String displayName = "";

    @Override public final void onCreate(Bundle b) {
        super.onCreate(b);
        // On API 27 and later the helper is called as well; the window flags below are added on
        // every version regardless.
        if (Build.VERSION.SDK_INT >= 27) {
            LockScreenHelper.showOverLockScreen(this);
            LockScreenHelper.turnScreenOn(this);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        /* Screenshot blocking, on unless the user turned it off. */
        if (getSharedPreferences("secx", Context.MODE_PRIVATE).getBoolean("block_ss", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        // If either the shared data map or the current call id is missing, the screen finishes
        // before building any view or registering the receiver.
        Map<String, String> cd = CallService.pendingCallData;
        if (cd == null || CallService.currentCallId.isEmpty()) { finish(); return; }

        density = getResources().getDisplayMetrics().density;
        /* Surface and text colours follow the app's dark/light theme. */
        isDarkTheme = MainActivity.isDarkTheme(this);
        // The secondary and label colours reuse the primary text colour with alpha 0xb3 (about
        // 70%) and 0x80 (about 50%).
        backgroundColor = isDarkTheme ? 0xff0b1326 : Color.WHITE;
        primaryTextColor = isDarkTheme ? Color.WHITE : 0xff111b21;
        secondaryTextColor = isDarkTheme ? 0xb3ffffff : 0xb3111b21;
        labelColor = isDarkTheme ? 0x80ffffff : 0x80111b21;

        Window w = getWindow();
        w.setBackgroundDrawable(new ColorDrawable(backgroundColor));
        w.setStatusBarColor(backgroundColor);
        w.setNavigationBarColor(backgroundColor);
        /* Dark bar icons on the light surface, light icons on the dark one. */
        View decor = w.getDecorView();
        // Existing visibility bits are kept by masking: light-bar bits are cleared for the dark
        // theme and set for the light one, and the navigation-bar bit is only included on API 26+.
        int vis = decor.getSystemUiVisibility();
        int lightBars = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (Build.VERSION.SDK_INT >= 26) lightBars |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        decor.setSystemUiVisibility(isDarkTheme ? vis & ~lightBars : vis | lightBars);

        // The name falls back in order: the "name" field, then "+" and the sender id (from
        // "sender", else "from"), then the app name; e.g. no name and sender 15551234 gives
        // "+15551234".
        callId = CallService.currentCallId;
        displayName = CallService.getMapValue("name", cd);
        senderId = CallService.getMapValue("sender", cd);
        if (senderId.isEmpty()) senderId = CallService.getMapValue("from", cd);
        if (displayName.isEmpty()) {
            displayName = senderId.isEmpty() ? "GalriRel" : "+" + senderId;
        }
        // Only the exact string "1" marks a video call; any other value, empty included, means
        // voice, which drives the status text and the Accept icon.
        isVideoCall = "1".equals(CallService.getMapValue("video", cd));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        // Extra top padding (56 dp) keeps the caller label clear of the status bar; the bottom
        // gets 40 dp.
        root.setPadding((int)(24*density), (int)(56*density),
            (int)(24*density), (int)(40*density));

        TextView type = label(13, labelColor, "GalriRel call");
        root.addView(type);

        TextView name = label(30, primaryTextColor, displayName);
        name.setPadding(0, (int)(18*density), 0, 0);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        root.addView(name);

        TextView status = label(16, secondaryTextColor,
            "GalriRel " + (isVideoCall ? "video" : "voice") + " call");
        status.setPadding(0, (int)(6*density), 0, 0);
        root.addView(status);

        /* Letter avatar first; the photo is loaded off the main thread. */
        ImageView avatar = new ImageView(this);
        // The 320 passed here is the bitmap size requested from NotifyHelper; the view shows it at
        // 150 dp either way.
        avatar.setImageBitmap(NotifyHelper.makeLetterAvatar(displayName, 320));
        LinearLayout.LayoutParams lpAv = new LinearLayout.LayoutParams(
            (int)(150*density), (int)(150*density));
        lpAv.topMargin = (int)(48*density);
        root.addView(avatar, lpAv);

        /* Flexible spacer: pushes the action rows to the bottom. */
        root.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1));

        LinearLayout opt = new LinearLayout(this);
        opt.setGravity(Gravity.CENTER);
        // Width 0 with weight 1 splits the row evenly, so the two tiles each take half the width
        // whatever their text length.
        opt.addView(optionButton(R.drawable.ic_call_remind, "Remind me", new OptionClickListener(this, 0)),
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        opt.addView(optionButton(R.drawable.ic_call_message, "Message", new OptionClickListener(this, 1)),
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(opt);

        // A fixed 28 dp gap separates the option tiles from the round Decline and Accept buttons.
        root.addView(new View(this), new LinearLayout.LayoutParams(1, (int)(28*density)));

        LinearLayout act = new LinearLayout(this);
        act.setGravity(Gravity.CENTER);
        // Decline is red and carries listener index 2; Accept, green with index 3, shows a video
        // or voice glyph depending on isVideoCall.
        act.addView(actionButton("Decline", R.drawable.ic_call_decline, 0xffe53935, new OptionClickListener(this, 2)),
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        act.addView(actionButton("Accept",
            isVideoCall ? R.drawable.ic_call_accept_video : R.drawable.ic_call_accept_voice,
            0xff00c853,
            new OptionClickListener(this, 3)
        ), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(act);

        // The frame repeats the background colour so the whole content area matches the window and
        // bar colours set above.
        FrameLayout frame = new FrameLayout(this);
        frame.setBackgroundColor(backgroundColor);
        frame.addView(root);
        setContentView(frame);

        // Runs on the shared NetUtil executor, not the main thread; it is handed the avatar view
        // built above, so it can only be started after that view exists.
        NetUtil.executor.execute(new AvatarLoadTask(this, CallService.getMapValue("avatar", cd),
            displayName, avatar, 4));

        // Registration comes last; on API 26+ the receiver is registered as not exported, so only
        // broadcasts from this app reach it, while older versions pass ContextCompat's receiver
        // permission instead.
        IntentFilter f = new IntentFilter("com.galrirel.CALL_UI_END");
        if (Build.VERSION.SDK_INT >= 33) {
            ContextCompat.Api33Impl.registerReceiver(this, callEndReceiver, f, null, null, Context.RECEIVER_NOT_EXPORTED);
        } else if (Build.VERSION.SDK_INT >= 26) {
            ContextCompat.Api26Impl.registerReceiver(this, callEndReceiver, f, null, null, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(callEndReceiver, f, ContextCompat.obtainAndCheckReceiverPermission(this), null);
        }
    }

    @Override public final void onDestroy() {
        // When onCreate returned early for missing call data the receiver was never registered and
        // unregistering throws, so every error here is swallowed.
        try { unregisterReceiver(callEndReceiver); } catch (Throwable ignored) {}
        super.onDestroy();
    }

    /** Back is ignored on the call screen. */
    @SuppressWarnings("MissingSuperCall")
    @Override public final void onBackPressed() { /* intentionally consumed */ }

    /** Dismisses the keyguard if it is locked, then runs {@code s}. */
    public final void dismissKeyguardThen(PostedTask s) {
        // Asks the system to dismiss only when the keyguard is locked and the API is 26+, handing
        // s to the listener; if that request throws, s runs at once. When unlocked, on older
        // versions or without a KeyguardManager, s runs directly, and a null s is skipped.
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (km != null && km.isKeyguardLocked() && Build.VERSION.SDK_INT >= 26) {
            try {
                km.requestDismissKeyguard(this, new KeyguardDismissListener(this, s));
            } catch (Throwable e) { if (s != null) s.run(); }
        } else if (s != null) {
            s.run();
        }
    }

    /**
     * Builds a 72 dp coloured circle holding a 28 dp white glyph, with the text 8 dp below it; the
     * oval c is both the fill and the ripple's mask, and the text doubles as the content
     * description for accessibility.
     */
    public final LinearLayout actionButton(String text, int iconRes, int color, OptionClickListener click) {
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout body = new FrameLayout(this);
        GradientDrawable c = new GradientDrawable();
        c.setShape(GradientDrawable.OVAL);
        c.setColor(color);
        body.setBackground(c);
        /* Press feedback masked to the circle, drawn above the glyph. */
        body.setForeground(new RippleDrawable(
            android.content.res.ColorStateList.valueOf(0x40ffffff), null, c));
        body.addView(iconView(iconRes, Color.WHITE, 28),
            new FrameLayout.LayoutParams((int)(28*density), (int)(28*density), Gravity.CENTER));
        body.setContentDescription(text);
        body.setClickable(true);
        body.setFocusable(true);
        body.setOnClickListener(click);
        wrap.addView(body, new LinearLayout.LayoutParams((int)(72*density), (int)(72*density)));
        TextView t = label(14, primaryTextColor, text);
        t.setPadding(0, (int)(8*density), 0, 0);
        wrap.addView(t);
        return wrap;
    }

    /**
     * Builds an icon-over-caption tile: a 24 dp glyph in the primary colour, the caption in the
     * secondary colour, 8 dp padding above and below, and the platform list selector as press
     * feedback.
     */
    public final LinearLayout optionButton(int iconRes, String text, OptionClickListener click) {
        LinearLayout p = new LinearLayout(this);
        p.setOrientation(LinearLayout.VERTICAL);
        p.setGravity(Gravity.CENTER_HORIZONTAL);
        p.addView(iconView(iconRes, primaryTextColor, 24));
        TextView t = label(14, secondaryTextColor, text);
        t.setPadding(0, (int)(6*density), 0, 0);
        p.addView(t);
        int side = (int)(8*density);
        p.setPadding(0, side, 0, side);
        p.setOnClickListener(click);
        p.setContentDescription(text);
        p.setClickable(true);
        p.setBackgroundResource(android.R.drawable.list_selector_background);
        return p;
    }

    /**
     * The one-argument setTextSize takes sp, so every label scales with the user's font-size
     * setting.
     */
    public final TextView label(int sp, int color, String text) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        return t;
    }

    /**
     * The LinearLayout params set here apply when optionButton adds the icon; actionButton passes
     * its own FrameLayout params, which replace them.
     */
    public final ImageView iconView(int iconRes, int color, int iconDp) {
        ImageView iv = new ImageView(this);
        iv.setLayoutParams(new LinearLayout.LayoutParams(
            (int) (iconDp * density), (int) (iconDp * density)));
        iv.setImageResource(iconRes);
        /* Fit the glyph to the slot and tint it as a single flat shape. */
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // SRC_IN keeps only the glyph's alpha and fills it with the given colour, so multicolour
        // drawables still come out as one flat shape.
        iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return iv;
    }

    /**
     * The application context and sender id are captured for the background task, which may run
     * after this activity has finished. The reply id comes from ReplyQueue, and the call is ended
     * and the screen closed right away, without waiting for the send.
     */
    public final void sendQuickReply(String text) {
        final Context app = getApplicationContext();
        final String to = senderId;
        final QuickReplyDone onDone = new QuickReplyDone(this, app, to, text);
        final String qid = ReplyQueue.makeReplyId();
        NetUtil.executor.execute(new QuickReplyTask(app, to, text, qid, onDone, 1));
        CallService.endCall(this, callId);
        finish();
    }

}
