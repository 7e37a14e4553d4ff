package androidx.cardview;

public final class R {
  private R() {
  }

  public static final class attr {
    public static int cardBackgroundColor = 0x7f030048;
    public static int cardCornerRadius = 0x7f030049;
    public static int cardElevation = 0x7f03004a;
    public static int cardMaxElevation = 0x7f03004b;
    public static int cardPreventCornerOverlap = 0x7f03004c;
    public static int cardUseCompatPadding = 0x7f03004d;
    public static int cardViewStyle = 0x7f03004e;
    public static int contentPadding = 0x7f030078;
    public static int contentPaddingBottom = 0x7f030079;
    public static int contentPaddingLeft = 0x7f03007a;
    public static int contentPaddingRight = 0x7f03007b;
    public static int contentPaddingTop = 0x7f03007c;

    private attr() {
    }
  }

  public static final class color {
    public static int cardview_dark_background = 0x7f050030;
    public static int cardview_light_background = 0x7f050031;
    public static int cardview_shadow_end_color = 0x7f050032;
    public static int cardview_shadow_start_color = 0x7f050033;

    private color() {
    }
  }

  public static final class dimen {
    public static int cardview_compat_inset_shadow = 0x7f060053;
    public static int cardview_default_elevation = 0x7f060054;
    public static int cardview_default_radius = 0x7f060055;

    private dimen() {
    }
  }

  public static final class style {
    public static int Base_CardView = 0x7f10000c;
    public static int CardView = 0x7f1000a5;
    public static int CardView_Dark = 0x7f1000a6;
    public static int CardView_Light = 0x7f1000a7;

    private style() {
    }
  }

  public static final class styleable {
    public static int CardView_android_minHeight = 1;
    public static int CardView_android_minWidth = 0;
    public static int CardView_cardBackgroundColor = 2;
    public static int CardView_cardCornerRadius = 3;
    public static int CardView_cardElevation = 4;
    public static int CardView_cardMaxElevation = 5;
    public static int CardView_cardPreventCornerOverlap = 6;
    public static int CardView_cardUseCompatPadding = 7;
    public static int CardView_contentPadding = 8;
    public static int CardView_contentPaddingBottom = 9;
    public static int CardView_contentPaddingLeft = 10;
    public static int CardView_contentPaddingRight = 11;
    public static int CardView_contentPaddingTop = 12;
    public static int[] CardView = {
      0x0101013f, 0x01010140, 0x7f030048, 0x7f030049, 0x7f03004a, 0x7f03004b, 0x7f03004c, 0x7f03004d, 0x7f030078, 0x7f030079, 0x7f03007a, 0x7f03007b, 0x7f03007c
    };

    private styleable() {
    }
  }
}
