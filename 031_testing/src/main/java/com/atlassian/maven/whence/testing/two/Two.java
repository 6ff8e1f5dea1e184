package com.atlassian.maven.whence.testing.two;

import com.atlassian.maven.whence.testing.Zero;
import com.atlassian.maven.whence.testing.one.One;

public class Two {
    static {
        //reference to 0, both direct and indirect (through 1 -> 0)
        Zero.zero();
        // First call initializes One, whose static block then also reaches Zero.
        One.one();
    }

    public static void two(){}
}
