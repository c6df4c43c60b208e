package ru.garveto.next;

/**
 * Идентификаторы ресурсов пакета {@code ru.garveto.next}.
 */
public final class R {

  private R() {}

  public static final class color {
    private color() {}

    public static int bg = 0x7f060021;

    public static int text = 0x7f06006b;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f0800cb;

    public static int ic_stream_stop = 0x7f0800cc;

    public static int ic_stream_watch = 0x7f0800cd;

    public static int ic_video_note_switch = 0x7f0800ce;
    public static int ic_header_call = 0x7f0800c9;
    public static int ic_header_delete = 0x7f0800ca;
    public static int ic_call_flip = 0x7f0800c4;
    public static int ic_call_mic = 0x7f0800c5;
    public static int ic_call_speaker = 0x7f0800c7;
    public static int ic_call_video = 0x7f0800c8;
    public static int ic_call_bar_hangup = 0x7f0800c1;
    public static int ic_call_phone = 0x7f0800c6;
    public static int ic_voice_camera = 0x7f0800cf;
    public static int ic_voice_camera_off = 0x7f0800d0;
    public static int ic_voice_chat = 0x7f0800d1;
    public static int ic_voice_hangup = 0x7f0800d2;
    public static int ic_voice_invite = 0x7f0800d3;
    public static int ic_voice_join = 0x7f0800d4;
    public static int ic_voice_mic = 0x7f0800d5;
    public static int ic_voice_mic_off = 0x7f0800d6;
    public static int ic_voice_noise = 0x7f0800d7;
    public static int ic_voice_row_hangup = 0x7f0800d8;
    public static int ic_voice_soundpad = 0x7f0800d9;
    public static int ic_voice_speaker = 0x7f0800da;
    public static int ic_voice_speaker_off = 0x7f0800db;
    public static int ic_voice_window = 0x7f0800dc;
  }

  public static final class font {
    private font() {}

    public static int manrope_variable = 0x7f090000;

    public static int sora_variable = 0x7f090002;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;
  }

  public static final class style {
    private style() {}

    public static int Theme_GarvetoNext = 0x7f120134;
  }

  public static final class xml {
    private xml() {}

    /** Пути для FileProvider ({@code @xml/file_paths}). */
    public static int file_paths = 0x7f140000;
  }
}
