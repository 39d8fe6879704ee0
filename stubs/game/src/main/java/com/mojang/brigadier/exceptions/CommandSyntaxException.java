package com.mojang.brigadier.exceptions;

/** Stand-in for Brigadier's failure to parse a command. */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
