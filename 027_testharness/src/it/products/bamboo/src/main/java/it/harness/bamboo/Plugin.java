package it.harness.bamboo; public class Plugin {}
