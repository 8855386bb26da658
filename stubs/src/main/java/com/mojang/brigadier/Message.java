// Stand-in for Brigadier (com.mojang.brigadier.Message): a text Brigadier reports.
package com.mojang.brigadier;

public interface Message {

    String getString();
}
