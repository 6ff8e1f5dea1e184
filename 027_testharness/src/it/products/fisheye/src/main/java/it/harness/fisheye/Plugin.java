package it.harness.fisheye; public class Plugin {}
