package com.bradania.respond;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_background = 0x7f07005e;
    public static int ic_launcher_foreground = 0x7f07005f;
    public static int ic_launcher_monochrome = 0x7f070060;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0c0000;
  }

  public static final class xml {
    private xml() {}
    public static int locales_config = 0x7f100000;
  }
}
