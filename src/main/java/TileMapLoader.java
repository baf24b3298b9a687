import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public final class TileMapLoader {
    // both layers come from the same level file
    public TiledLayer baseLayer; // the first layer in the file
    public TiledLayer overlayLayer; // the second layer in the file
    
    /**
     * File layout is a width byte, a height byte, then width*height base cells and as many overlay
     * cells, row by row.
     */
    public final void load(String mapFile, Image tiles) throws IOException {
        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(mapFile));
        int width = stream.read();
        int height = stream.read();

        byte[] baseMap = new byte[width * height];
        byte[] overlayMap = new byte[width * height];

        // read in the cell data of both layers; a file that ends early throws EOFException
        try {
            stream.readFully(baseMap, 0, width * height);
            stream.readFully(overlayMap, 0, width * height);
        } finally {
            stream.close();
        }
        
        // Cells are 16x16 pixels. Bytes above 127 turn negative, which TiledLayer reads as
        // animated-tile indices.
        baseLayer = new TiledLayer(width, height, tiles, 16, 16);
        overlayLayer = new TiledLayer(width, height, tiles, 16, 16);
        
        int k = 0;
        
        // process the data
        for (int y=0; y<height; y++) {
            for (int x=0; x<width; x++) {
            	// set both the layer cell values, same cell location (x,y)
            	// both layers are set on the same cell on same step of loop
                baseLayer.setCell(x, y, baseMap[k]);
                overlayLayer.setCell(x, y, overlayMap[k]);
                k++;
            }
        }
    }
}
