package sample; public class Sample {}
