package com.bellavia.extendview;

public final class R {
  public static final class attr {
    public static final int container_id                   = 0x7f010068;
    public static final int view_group_layout              = 0x7f010067;
  }
  public static final class string {
    public static final int app_name                       = 0x7f080200;
  }
  public static final class styleable {
    public static final int[] ExtendView                   = { 0x7f010067, 0x7f010068 };
    public static final int ExtendView_container_id        = 1;
    public static final int ExtendView_view_group_layout   = 0;
  }
}
