package com.elrevia.params;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import org.junit.Test;

public class StatusTest {

    @Test
    public void readsTheServersAndThePluginsShape() {
        Gson gson = new Gson();
        Status server = gson.fromJson("{\"code\":49000,\"description\":\"Wallet already registered\"}", Status.class);
        assertEquals(49000, server.getCode());
        assertEquals("Wallet already registered", server.getDescription());
        // The plugin's replies carry the number under "status"; an error must not read as 0.
        assertEquals(-101, gson.fromJson("{\"status\":-101}", Status.class).getCode());
    }
}
