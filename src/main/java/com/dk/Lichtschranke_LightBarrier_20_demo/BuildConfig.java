package com.dk.Lichtschranke_LightBarrier_20_demo;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public final static boolean DEBUG = false;
}
