package it.harness.confluence; public class Plugin {}
