// Stand-in for the Minecraft 1.9 server's chat component: ChatSerializer keeps the JSON text it is given.
package net.minecraft.server.v1_9_R2;

import org.bukkit.craftbukkit.HostPlayer;

public interface IChatBaseComponent extends HostPlayer.Text {

    class ChatSerializer {

        /**
         * No parsing here, unlike the server's serializer, which throws on malformed JSON.
         */
        public static IChatBaseComponent a(String json) {
            return () -> json;
        }
    }
}
