package com.meltevia.loadcell.Utils

import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.JSch

/**
 * Runs one command on a machine over SSH (port 22, password login). Blocks until the command
 * ends, so call it off the main thread.
 */
object sshClient {

    /**
     * Returns the command's exit status, or 9999 when the connection or the command fails.
     */
    fun deployToMachine(host: String, user: String, password: String, command: String): Int {
        try {
            val session = JSch().getSession(user, host, 22)
            session.setPassword(password)
            session.setConfig("StrictHostKeyChecking", "no")
            session.connect(30000)
            try {
                val channel = session.openChannel("exec") as ChannelExec
                channel.setCommand(command)
                val output = channel.inputStream
                channel.connect()
                // Reading the output to its end keeps the remote command from blocking on it.
                output.readBytes()
                while (!channel.isClosed) {
                    Thread.sleep(100)
                }
                channel.disconnect()
                return channel.exitStatus
            } finally {
                session.disconnect()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return 9999
        }
    }
}
