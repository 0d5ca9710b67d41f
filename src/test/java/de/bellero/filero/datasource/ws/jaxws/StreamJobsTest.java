/*
 * Checks binary and text stream attributes: an empty attribute opens as null, uploaded content
 * reads back unchanged with its file name and media type, metadata reports the size and MD5 hash,
 * and previews are scaled images. addDocument stores a file as a new Document under a folder. size
 * decodes image bytes with ImageIO to get the image's width and height.
 */
package de.bellero.filero.datasource.ws.jaxws;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.filero.datasource.FileroBinaryStream;
import de.bellero.filero.datasource.FileroRecord;
import de.bellero.filero.datasource.FileroStreamMetadata;
import de.bellero.filero.datasource.FileroTextStream;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class StreamJobsTest extends StandInTestBase {

  /**
   * ImageIO.read returns null for data it cannot decode, which would then fail here with a
   * NullPointerException.
   */
  static int[] size(byte[] image) throws Exception {
    BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(image));
    return new int[] {decoded.getWidth(), decoded.getHeight()};
  }

  @Test
  void binaryStream() throws Exception {
    long id = create("Document", "Archive.Folder.Document", null, "title", "Picture");
    // Before any upload, opening the stream returns null rather than an empty stream.
    assertNull(connection.openBinaryStream(id, "content"));
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // A 300×200 PNG is built in memory, so its size and bytes are known exactly.
    ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", png);
    byte[] content = png.toByteArray();

    connection.setBinaryStream(id, "content", "picture.png", new ByteArrayInputStream(content));
    try (FileroBinaryStream stream = connection.openBinaryStream(id, "content")) {
      assertEquals(Arrays.asList("picture.png", "image/png"), Arrays.asList(stream.getFileName(), stream.getMediaType()));
      assertArrayEquals(content, stream.getInputStream().readAllBytes());
    }
    FileroStreamMetadata metadata = connection.getStreamMetadata(id, "content");
    assertEquals(content.length, metadata.getFileSize());
    // HexFormat.of() writes lowercase hex, so the hash from the server must match that form.
    assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(content)), metadata.getMd5Hash());

    int[] preview = size(connection.getStreamPreviewImage(id, "content"));
    // The default preview must be exactly 128 wide and no more than 128 high. If the aspect ratio
    // is kept, 300×200 scales to about 128×85.
    assertTrue(preview[0] == 128 && preview[1] <= 128, Arrays.toString(preview));
    int[] small = size(connection.getStreamPreviewImage(id, "content", 100, 30));
    // Within a 100×30 box the height is the limit: 30/200 = 0.15, so a width of about 45 fits
    // under 100 if the aspect ratio is kept.
    assertTrue(small[0] <= 100 && small[1] == 30, Arrays.toString(small));
    // Closing a stream built only from nulls must not throw.
    new DataHandlerFileroBinaryStream(null, null, null).close();
  }

  @Test
  void textStream() {
    long id = create("Note", "Archive.Folder.Note", null, "text", "With body");
    assertNull(connection.openTextStream(id, "body"));
    // The umlauts and the line break check that characters and line endings survive the round
    // trip.
    String text = "Grüße\nzweite Zeile";

    connection.setTextStream(id, "body", "body.txt", new StringReader(text));
    try (FileroTextStream stream = connection.openTextStream(id, "body")) {
      assertEquals(Arrays.asList("body.txt", text), Arrays.asList(stream.getFileName(), stream.getText()));
    }
  }

  @Test
  void addDocument() throws Exception {
    long folder = create("Folder", "Archive.Folder", null, "name", "Inbox");
    byte[] content = "letter body".getBytes(UTF_8);

    // The folder id, file name and content are followed by two user names. The created-by value
    // comes from the first of them, and the title is set from the file name.
    long id = connection.addDocument(folder, "letter.txt", new ByteArrayInputStream(content), "alice", "admin");
    FileroRecord doc = connection.getRecord(id);
    // No node path is passed, yet the document is stored under the folder's node plus its class
    // name.
    assertEquals(Arrays.asList("Document", folder, "Archive.Folder.Document", "letter.txt", "alice"),
        Arrays.asList(doc.getFileroClassName(), doc.getParentId(), doc.getArchiveNodePath(),
            attribute(doc, "title").getValue(), doc.getCreatedBy()));
    try (FileroBinaryStream stream = connection.openBinaryStream(id, "content")) {
      assertArrayEquals(content, stream.getInputStream().readAllBytes());
    }
  }
}
