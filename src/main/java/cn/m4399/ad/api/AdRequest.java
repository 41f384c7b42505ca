package cn.m4399.ad.api;

/**
 * The caller's options for an ad request; the material request carries none of them yet.
 */
public class AdRequest {
}
