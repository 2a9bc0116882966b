package se.obvonia.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.util.ProtocolBufferOutput;

/**
 * Stand-in server part: the region list, {@code /cgi/mtc/regions}, a protocol buffer with one
 * Region message per line of the data folder's regions.csv:
 * {@code id;name;flags;features;featuresVehicleMap;colours} (numbers as Integer.decode reads them,
 * colours as space-separated #RRGGBB).
 */
class RegionsHandler implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		File file = new File(StandInServer.DATA, "regions.csv");
		ProtocolBufferOutput list = new ProtocolBufferOutput();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			String[] f = line.split(";");
			String[] hex = f[5].trim().split("\\s+");
			int[] colors = new int[hex.length];
			for (int i = 0; i < hex.length; i++)
				colors[i] = 0xFF000000 | Integer.parseInt(hex[i].substring(1), 16);
			ProtocolBufferOutput region = new ProtocolBufferOutput();
			region.write(Region.KEY_REGION_ID, Integer.decode(f[0].trim()));
			region.write(Region.KEY_NAME, f[1].trim());
			region.write(Region.KEY_FLAGS, Integer.decode(f[2].trim()));
			region.write(Region.KEY_FEATURES, Integer.decode(f[3].trim()));
			region.write(Region.KEY_FEATURES_VEHICLE_MAP, Integer.decode(f[4].trim()));
			region.writeFixed(Region.KEY_COLORS, colors);
			list.write(Region.KEY_REGIONS, region);
		}
		StandInServer.send(exchange, 200, list.toByteArray());
	}
}
