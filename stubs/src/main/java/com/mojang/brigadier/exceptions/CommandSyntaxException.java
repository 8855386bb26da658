// Stand-in for Brigadier (com.mojang.brigadier.exceptions.CommandSyntaxException): input that does not parse, with the message for the user.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {

    private final Message message;

    public CommandSyntaxException(Message message) {
        // No stack trace here; Brigadier records one by default.
        super(message.getString(), null, false, false);
        this.message = message;
    }

    public Message getRawMessage() {
        return message;
    }
}
