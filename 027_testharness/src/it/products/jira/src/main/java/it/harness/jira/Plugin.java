package it.harness.jira; public class Plugin {}
