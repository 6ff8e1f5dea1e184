package it.route; public class Route {}
