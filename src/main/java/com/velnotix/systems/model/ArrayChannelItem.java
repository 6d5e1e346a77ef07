package com.velnotix.systems.model;

import java.util.ArrayList;

/**
 * List of channels with their programmes, as the guides and channel lists show them.
 */
public class ArrayChannelItem extends ArrayList<ChannelItem> {

    /**
     * Starts empty. It is an ArrayList<ChannelItem> under its own name, with no added behaviour.
     */
    public ArrayChannelItem() {

    }
}
