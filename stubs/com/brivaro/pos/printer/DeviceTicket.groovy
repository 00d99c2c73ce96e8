/*
 * Stand-in for the point-of-sale host's ticket printer, which is not here: it draws the ticket's
 * lines in a fixed-width font to ~/receipt.png.
 */
package com.brivaro.pos.printer

import javax.imageio.ImageIO
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage

class DeviceTicket {

    File file = new File(System.getProperty('user.home'), 'receipt.png')

    void print(List<String> lines) {
        def font = new Font(Font.MONOSPACED, Font.PLAIN, 12)
        int width = 20 + 8 * Math.max(42, lines*.length().max() ?: 0)
        def image = new BufferedImage(width, 20 + 16 * Math.max(lines.size(), 1), BufferedImage.TYPE_INT_RGB)
        def graphics = image.createGraphics()
        graphics.color = Color.WHITE
        graphics.fillRect(0, 0, image.width, image.height)
        graphics.color = Color.BLACK
        graphics.font = font
        lines.eachWithIndex { String line, int i -> graphics.drawString(line, 10, 24 + 16 * i) }
        graphics.dispose()
        ImageIO.write(image, 'png', file)
    }
}
