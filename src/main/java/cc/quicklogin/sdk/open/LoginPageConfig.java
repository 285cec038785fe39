/*
 * Describes the look and behaviour of a login screen as one flat set of public fields. The fields
 * are grouped by prefix into status bar, nav bar, logo, number, slogan, login button, privacy
 * text, checkbox, switch link and dialog settings. The outer class has getters and no setters, so
 * callers fill it by assigning fields directly, and readers use either the getters or the fields.
 * The nested DefaultConfig holds a separate set of preset values, and nothing here copies them
 * across. A fresh LoginPageConfig therefore holds Java defaults of 0, false and null until its
 * fields are assigned.
 */
package cc.quicklogin.sdk.open;

import android.graphics.drawable.Drawable;
import android.view.View;

import cc.quicklogin.sdk.R;
import cc.quicklogin.sdk.model.PrivacyItem;

import java.util.List;

/**
 * Declared final, so a screen is customised by filling an instance rather than by subclassing;
 * only the implicit no-argument constructor exists.
 */
public final class LoginPageConfig {
    public int statusBarColor;
    public int navColor;
    public int navTextColor;
    public int navTextSize;
    public String navText;
    public int navHeight;
    /**
     * Holds a live View, which is tied to the Context that created it; keeping this config
     * reachable also keeps that view and its Context reachable.
     */
    public View customView;
    public String navReturnImagePath;
    public String backgroundImagePath;
    public boolean statusBarDarkText;
    public int navReturnImageWidth;
    public String logoImagePath;
    /**
     * Boxed, so it can be null, and null is its value in a new instance; unboxing it into an int
     * while it is null throws NullPointerException, so a reader must check for null first. The
     * same holds for the other Integer and Float fields.
     */
    public Integer navTextStyle;
    public String loginButtonText;
    public boolean navHidden;
    public int navReturnImageHeight;
    public String loginButtonImagePath;
    public PrivacyClickListener operatorPrivacyClickListener;
    public int navReturnOffsetX;
    /**
     * The background can be given as a Drawable, an image path string or a color int; this class
     * keeps all three side by side and does not choose between them.
     */
    public Drawable backgroundDrawable;
    public int backgroundColor;
    public boolean navReturnHidden;
    public int logoWidth;
    public int logoHeight;
    public boolean logoHidden;
    public int logoOffsetX;
    public Integer numberTextStyle;
    /**
     * Logo, number, slogan, login button, privacy and switch each have both a top-style offsetY
     * and an offsetBottomY field, and this class stores both without deciding which one applies.
     */
    public int logoOffsetY;
    public int logoOffsetBottomY;
    public int numberColor;
    public int numberTextSize;
    public boolean numberBold;
    public int numberOffsetX;
    public boolean sloganHidden;
    public int numberOffsetY;
    public int numberOffsetBottomY;
    public int numberWidth;
    public int numberHeight;
    public int sloganTextColor;
    public int sloganTextSize;
    public String checkboxImagePath;
    public int sloganOffsetX;
    /**
     * A primitive float, so a new instance holds 0.0F rather than null; DefaultConfig presets it
     * to 0.3F.
     */
    public float dialogDimAmount;
    public View.OnClickListener navReturnClickListener;
    public int sloganOffsetY;
    /**
     * Boxed Float, null until assigned, which lets a reader tell an unset ratio from an explicit
     * 0.0F; it sits beside the int dialogWidth, and nothing here decides which of the two wins.
     */
    public Float dialogWidthRatio;
    public Drawable navReturnDrawable;
    public boolean checkboxHidden;
    public int sloganOffsetBottomY;
    public int sloganWidth;
    public String privacyOneName;
    public String privacyOneUrl;
    public int sloganHeight;
    public int loginButtonTextColor;
    public int loginButtonTextSize;
    public int loginButtonWidth;
    public String privacyTwoName;
    /**
     * Typed as CharSequence rather than String, so styled text such as a Spanned can be stored
     * here as well as a plain String.
     */
    public CharSequence privacyToastText;
    public boolean privacyChecked;
    public int loginButtonHeight;
    public boolean privacyUnderline;
    public Integer sloganTextStyle;
    public int loginButtonOffsetX;
    public int loginButtonOffsetY;
    public String privacyTwoUrl;
    public String privacyPrefix;
    public int loginButtonOffsetBottomY;
    public int loginButtonMarginLeft;
    public Integer loginButtonTextStyle;
    public String privacySuffix;
    public String privacySeparator;
    public int loginButtonMarginRight;
    public Drawable logoDrawable;
    public int privacyBaseColor;
    public int privacyColor;
    public PrivacyClickListener privacyOneClickListener;
    public int privacyTextSize;
    public int privacyOffsetX;
    public String privacyLastSeparator;
    public int privacyOffsetY;
    public Integer privacyTextStyle;
    public boolean privacyBookMark;
    public int privacyOffsetBottomY;
    public boolean switchHidden;
    public int privacyMarginLeft;
    public int privacyMarginRight;
    public int privacyLineSpacing;
    public int checkboxSize;
    public String switchText;
    public int switchTextColor;
    public int switchTextSize;
    public int switchOffsetX;
    /**
     * Only a flag; the dialog sizing and placement fields below are plain values with no link to
     * it inside this class.
     */
    public boolean dialogMode;
    public int switchOffsetY;
    public View.OnClickListener switchClickListener;
    public int switchOffsetBottomY;
    public PrivacyClickListener privacyTwoClickListener;
    public int dialogWidth;
    public Integer switchTextStyle;
    public int dialogHeight;
    /**
     * Boxed, unlike the int backgroundColor, so an unassigned value stays null instead of
     * collapsing to 0.
     */
    public Integer dialogBackgroundColor;
    public int dialogOffsetX;
    public int dialogOffsetY;
    public Float dialogHeightRatio;
    public int dialogGravity;
    /**
     * Null in a new instance; the getter hands back this same list reference, so a change made
     * through it is seen by every holder of this config.
     */
    public List<PrivacyItem> privacyItems;
    public Drawable loginButtonDrawable;
    public int dialogCornerRadius;
    /**
     * Has no counterpart in DefaultConfig, so it stays 0 unless assigned.
     */
    public int screenOrientation;

    /**
     * The getters below each return their matching field unchanged, with no defaulting, null check
     * or copying; boolean fields use an "is" prefix.
     */
    public PrivacyClickListener getOperatorPrivacyClickListener() {
        return operatorPrivacyClickListener;
    }

    public List<PrivacyItem> getPrivacyItems() {
        return privacyItems;
    }

    public int getNavColor() {
        return navColor;
    }

    public int getNavReturnImageWidth() {
        return navReturnImageWidth;
    }

    public int getLoginButtonMarginRight() {
        return loginButtonMarginRight;
    }

    public int getLoginButtonTextSize() {
        return loginButtonTextSize;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getNavTextSize() {
        return navTextSize;
    }

    public int getPrivacyOffsetX() {
        return privacyOffsetX;
    }

    public View.OnClickListener getSwitchClickListener() {
        return switchClickListener;
    }

    public String getPrivacyTwoUrl() {
        return privacyTwoUrl;
    }

    public int getDialogWidth() {
        return dialogWidth;
    }

    public boolean isLogoHidden() {
        return logoHidden;
    }

    /**
     * Returns the boxed value, so a caller that assigns it to an int unboxes it and throws if the
     * field is null.
     */
    public Integer getSwitchTextStyle() {
        return switchTextStyle;
    }

    public String getLoginButtonText() {
        return loginButtonText;
    }

    public int getSloganHeight() {
        return sloganHeight;
    }

    public int getStatusBarColor() {
        return statusBarColor;
    }

    public CharSequence getPrivacyToastText() {
        return privacyToastText;
    }

    public int getSloganTextColor() {
        return sloganTextColor;
    }

    public int getLoginButtonTextColor() {
        return loginButtonTextColor;
    }

    public Integer getPrivacyTextStyle() {
        return privacyTextStyle;
    }

    public int getSloganTextSize() {
        return sloganTextSize;
    }

    public int getNumberHeight() {
        return numberHeight;
    }

    public int getLogoWidth() {
        return logoWidth;
    }

    public int getDialogHeight() {
        return dialogHeight;
    }

    public int getSloganOffsetBottomY() {
        return sloganOffsetBottomY;
    }

    public boolean isNavHidden() {
        return navHidden;
    }

    public float getDialogDimAmount() {
        return dialogDimAmount;
    }

    public String getBackgroundImagePath() {
        return backgroundImagePath;
    }

    public int getSloganWidth() {
        return sloganWidth;
    }

    public String getCheckboxImagePath() {
        return checkboxImagePath;
    }

    public int getLoginButtonOffsetBottomY() {
        return loginButtonOffsetBottomY;
    }

    public int getSwitchOffsetBottomY() {
        return switchOffsetBottomY;
    }

    public int getLoginButtonOffsetX() {
        return loginButtonOffsetX;
    }

    public int getNavReturnOffsetX() {
        return navReturnOffsetX;
    }

    public int getNumberOffsetBottomY() {
        return numberOffsetBottomY;
    }

    public String getPrivacyLastSeparator() {
        return privacyLastSeparator;
    }

    public int getSloganOffsetY() {
        return sloganOffsetY;
    }

    public String getSwitchText() {
        return switchText;
    }

    public String getPrivacyOneName() {
        return privacyOneName;
    }

    public int getPrivacyOffsetBottomY() {
        return privacyOffsetBottomY;
    }

    public int getScreenOrientation() {
        return screenOrientation;
    }

    public Integer getNumberTextStyle() {
        return numberTextStyle;
    }

    public boolean isDialogMode() {
        return dialogMode;
    }

    public int getLogoHeight() {
        return logoHeight;
    }

    public boolean isPrivacyBookMark() {
        return privacyBookMark;
    }

    public Integer getSloganTextStyle() {
        return sloganTextStyle;
    }

    public boolean isPrivacyChecked() {
        return privacyChecked;
    }

    public int getSwitchOffsetY() {
        return switchOffsetY;
    }

    public String getNavReturnImagePath() {
        return navReturnImagePath;
    }

    public int getDialogOffsetY() {
        return dialogOffsetY;
    }

    public int getNavReturnImageHeight() {
        return navReturnImageHeight;
    }

    public Drawable getNavReturnDrawable() {
        return navReturnDrawable;
    }

    public Integer getLoginButtonTextStyle() {
        return loginButtonTextStyle;
    }

    public int getSwitchTextColor() {
        return switchTextColor;
    }

    public Drawable getBackgroundDrawable() {
        return backgroundDrawable;
    }

    public int getPrivacyOffsetY() {
        return privacyOffsetY;
    }

    public boolean isNavReturnHidden() {
        return navReturnHidden;
    }

    public String getPrivacyTwoName() {
        return privacyTwoName;
    }

    public View.OnClickListener getNavReturnClickListener() {
        return navReturnClickListener;
    }

    public int getLoginButtonOffsetY() {
        return loginButtonOffsetY;
    }

    public boolean isNumberBold() {
        return numberBold;
    }

    /**
     * Returns null when the ratio was never assigned; compare against null before unboxing into a
     * float.
     */
    public Float getDialogWidthRatio() {
        return dialogWidthRatio;
    }

    public int getPrivacyBaseColor() {
        return privacyBaseColor;
    }

    public String getLogoImagePath() {
        return logoImagePath;
    }

    public String getPrivacyPrefix() {
        return privacyPrefix;
    }

    public int getLoginButtonWidth() {
        return loginButtonWidth;
    }

    public int getNumberColor() {
        return numberColor;
    }

    public boolean isSloganHidden() {
        return sloganHidden;
    }

    public int getDialogGravity() {
        return dialogGravity;
    }

    public int getNumberOffsetX() {
        return numberOffsetX;
    }

    public String getNavText() {
        return navText;
    }

    public Drawable getLogoDrawable() {
        return logoDrawable;
    }

    public String getLoginButtonImagePath() {
        return loginButtonImagePath;
    }

    public int getDialogCornerRadius() {
        return dialogCornerRadius;
    }

    public boolean isStatusBarDarkText() {
        return statusBarDarkText;
    }

    public Integer getDialogBackgroundColor() {
        return dialogBackgroundColor;
    }

    public int getDialogOffsetX() {
        return dialogOffsetX;
    }

    public int getLogoOffsetX() {
        return logoOffsetX;
    }

    public int getNumberTextSize() {
        return numberTextSize;
    }

    public int getLogoOffsetBottomY() {
        return logoOffsetBottomY;
    }

    public PrivacyClickListener getPrivacyOneClickListener() {
        return privacyOneClickListener;
    }

    public int getPrivacyTextSize() {
        return privacyTextSize;
    }

    public String getPrivacySuffix() {
        return privacySuffix;
    }

    public PrivacyClickListener getPrivacyTwoClickListener() {
        return privacyTwoClickListener;
    }

    public int getNavTextColor() {
        return navTextColor;
    }

    public int getNumberWidth() {
        return numberWidth;
    }

    public int getNavHeight() {
        return navHeight;
    }

    public int getPrivacyMarginLeft() {
        return privacyMarginLeft;
    }

    public int getCheckboxSize() {
        return checkboxSize;
    }

    public int getSwitchOffsetX() {
        return switchOffsetX;
    }

    public int getLogoOffsetY() {
        return logoOffsetY;
    }

    public int getPrivacyLineSpacing() {
        return privacyLineSpacing;
    }

    public int getSloganOffsetX() {
        return sloganOffsetX;
    }

    public int getLoginButtonMarginLeft() {
        return loginButtonMarginLeft;
    }

    public Drawable getLoginButtonDrawable() {
        return loginButtonDrawable;
    }

    public Integer getNavTextStyle() {
        return navTextStyle;
    }

    public int getNumberOffsetY() {
        return numberOffsetY;
    }

    public boolean isSwitchHidden() {
        return switchHidden;
    }

    public String getPrivacySeparator() {
        return privacySeparator;
    }

    public boolean isPrivacyUnderline() {
        return privacyUnderline;
    }

    /**
     * Returns the stored View itself, so a caller that adds it to a layout works with the same
     * instance held here, and a View can have only one parent at a time.
     */
    public View getCustomView() {
        return customView;
    }

    public Float getDialogHeightRatio() {
        return dialogHeightRatio;
    }

    public boolean isCheckboxHidden() {
        return checkboxHidden;
    }

    public int getLoginButtonHeight() {
        return loginButtonHeight;
    }

    public String getPrivacyOneUrl() {
        return privacyOneUrl;
    }

    public int getPrivacyColor() {
        return privacyColor;
    }

    public int getPrivacyMarginRight() {
        return privacyMarginRight;
    }

    public int getSwitchTextSize() {
        return switchTextSize;
    }

    /**
     * Preset values for a subset of the outer fields; it has no listeners, drawables, custom view,
     * logo or background image path, ratios, dialog background color or screen orientation. It is
     * a static nested class, so it can be created without a LoginPageConfig, and each instance
     * carries its own copy of the presets.
     */
    public static class DefaultConfig {
        /**
         * Color presets here are R.color resource identifiers, not color values, so a reader must
         * resolve them through Resources or ContextCompat before painting with them; the int color
         * fields of the outer class give no sign of which of the two forms they expect.
         */
        public int statusBarColor = R.color.translucent;
        public boolean statusBarDarkText = false;
        /**
         * Written as Unicode escapes, so the source file stays ASCII while the runtime string
         * holds non-ASCII characters; the same applies to the other escaped strings below.
         */
        public String navText = "\u6b22\u8fce\u767b\u5f55";
        public int navTextSize = 20;
        public int navColor = R.color.nav_bg;
        public int navTextColor = R.color.white;
        /**
         * Image presets are bare names with no directory or file extension.
         */
        public String navReturnImagePath = "quick_login_back";
        /**
         * Integer.MIN_VALUE lies outside any real size or offset, so it stays distinct from 0 and
         * from negative offsets. A reader must test for it before doing arithmetic:
         * Integer.MIN_VALUE - 1 wraps to Integer.MAX_VALUE, and -Integer.MIN_VALUE is still
         * Integer.MIN_VALUE.
         */
        public int navReturnImageWidth = Integer.MIN_VALUE;
        public int navReturnImageHeight = Integer.MIN_VALUE;
        public boolean navReturnHidden = false;
        public int logoWidth = Integer.MIN_VALUE;
        public int logoHeight = Integer.MIN_VALUE;
        public int logoOffsetY = Integer.MIN_VALUE;
        public int logoOffsetBottomY = Integer.MIN_VALUE;
        public boolean logoHidden = false;
        public boolean navHidden = false;
        public int backgroundColor = R.color.white_bg;
        public boolean numberBold = false;
        public int numberTextSize = Integer.MIN_VALUE;
        public int numberOffsetX = Integer.MIN_VALUE;
        public int numberOffsetY = Integer.MIN_VALUE;
        public int numberOffsetBottomY = Integer.MIN_VALUE;
        public int numberWidth = Integer.MIN_VALUE;
        public int numberHeight = Integer.MIN_VALUE;
        public int numberColor = R.color.black;
        public int sloganTextSize = Integer.MIN_VALUE;
        public int sloganOffsetX = Integer.MIN_VALUE;
        public int sloganOffsetY = Integer.MIN_VALUE;
        public int sloganOffsetBottomY = Integer.MIN_VALUE;
        public int sloganWidth = Integer.MIN_VALUE;
        public int sloganTextColor = R.color.slogan;
        public int sloganHeight = Integer.MIN_VALUE;
        public int loginButtonOffsetX = Integer.MIN_VALUE;
        public int loginButtonOffsetY = Integer.MIN_VALUE;
        public int loginButtonOffsetBottomY = Integer.MIN_VALUE;
        public int loginButtonWidth = Integer.MIN_VALUE;
        public String loginButtonText = "\u4e00\u952e\u767b\u5f55";
        public int loginButtonTextColor = R.color.white;
        public int loginButtonHeight = Integer.MIN_VALUE;
        public int loginButtonTextSize = Integer.MIN_VALUE;
        public int loginButtonMarginLeft = Integer.MIN_VALUE;
        public String loginButtonImagePath = "quick_login_login";
        public int loginButtonMarginRight = Integer.MIN_VALUE;
        public int privacyOffsetX = Integer.MIN_VALUE;
        public int privacyOffsetY = Integer.MIN_VALUE;
        public int privacyOffsetBottomY = Integer.MIN_VALUE;
        /**
         * Empty strings, not null, so length() or isEmpty() checks on these presets cannot throw,
         * whereas the matching outer fields start as null.
         */
        public String privacyOneName = "";
        public String privacyOneUrl = "";
        public String privacyTwoName = "";
        public String privacyTwoUrl = "";
        public int privacyBaseColor = R.color.privacy_base_color;
        public int privacyColor = R.color.privacy_color;
        public int privacyTextSize = Integer.MIN_VALUE;
        public int privacyMarginLeft = Integer.MIN_VALUE;
        public int privacyMarginRight = Integer.MIN_VALUE;
        public int privacyLineSpacing = Integer.MIN_VALUE;
        public String checkboxImagePath = "quick_login_check";
        public boolean checkboxHidden = false;
        public boolean privacyChecked = false;
        public boolean privacyUnderline = false;
        public boolean privacyBookMark = false;
        public int checkboxSize = Integer.MIN_VALUE;
        public String privacyPrefix = "\u540c\u610f";
        /**
         * privacySeparator and privacyLastSeparator are preset to identical strings, so by default
         * nothing tells the final separator apart from the others.
         */
        public String privacySeparator = "\u3001";
        public String privacyLastSeparator = "\u3001";
        public boolean switchHidden = false;
        public String switchText = "\u5207\u6362\u5176\u5b83\u767b\u5f55\u65b9\u5f0f";
        public int switchTextColor = R.color.switch_text_color;
        public int switchTextSize = Integer.MIN_VALUE;
        public int switchOffsetX = Integer.MIN_VALUE;
        public int switchOffsetY = Integer.MIN_VALUE;
        public int switchOffsetBottomY = Integer.MIN_VALUE;
        public int dialogWidth = Integer.MIN_VALUE;
        public int dialogHeight = Integer.MIN_VALUE;
        public int dialogOffsetX = Integer.MIN_VALUE;
        /**
         * It is 0.3F here but 0.0F in a fresh outer instance, so the value a dialog sees depends
         * on whether this preset is applied.
         */
        public float dialogDimAmount = 0.3F;
        public int dialogGravity = 17;
        /**
         * dialogOffsetY and dialogCornerRadius are preset to 0 while dialogOffsetX uses
         * Integer.MIN_VALUE, so a test for that value on the Y offset never matches the preset.
         */
        public int dialogOffsetY = 0;
        public int dialogCornerRadius = 0;
        public boolean dialogMode = false;
        /**
         * These boxed style presets are 0 rather than null; sloganTextStyle, privacyTextStyle and
         * switchTextStyle have no preset in this class at all.
         */
        public Integer navTextStyle = 0;
        public Integer numberTextStyle = 0;
        public Integer loginButtonTextStyle = 0;
        /**
         * Assigned a String literal, which is a valid CharSequence; styled text can replace it in
         * the same field.
         */
        public CharSequence privacyToastText = "\u8bf7\u5148\u540c\u610f\u6761\u6b3e";
    }
}
