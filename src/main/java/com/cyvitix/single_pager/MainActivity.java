package com.cyvitix.single_pager;

import io.flutter.embedding.android.d_2;

/**
 * Declares no members; all behaviour comes from d_2.
 */
public final class MainActivity extends d_2 {}
