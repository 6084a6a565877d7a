package com.cyvitix.single_pager;

import io.flutter.embedding.android.FlutterActivity;

/**
 * Declares no members; all behaviour comes from FlutterActivity.
 */
public final class MainActivity extends FlutterActivity {}
