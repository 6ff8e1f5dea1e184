package it.staging; public class Staged {}
