package com.cytador.bilishell;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int background = 0x7f030002;

    public static int focus_ring = 0x7f03000d;

    public static int launcher_coral = 0x7f03000e;

    public static int primary = 0x7f030012;

    public static int surface = 0x7f030015;
  }

  public static final class drawable {
    private drawable() {}

    public static int cfvista_banner = 0x7f050001;

    public static int ic_launcher_background = 0x7f050057;

    public static int ic_launcher_foreground = 0x7f050058;

    public static int ic_launcher_monochrome = 0x7f050059;
  }

  public static final class layout {
    private layout() {}

    public static int player_view = 0x7f09001c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0a0000;

    public static int ic_launcher_round = 0x7f0a0001;
  }

  public static final class raw {
    private raw() {}

    public static int keep = 0x7f0c0000;

    public static int videos = 0x7f0c0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0d0001;
  }

  public static final class style {
    private style() {}

    public static int Theme_BiliShell = 0x7f0e002d;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 0x7f100000;
  }
}
