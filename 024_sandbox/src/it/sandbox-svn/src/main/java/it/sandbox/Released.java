package it.sandbox; public class Released {}
