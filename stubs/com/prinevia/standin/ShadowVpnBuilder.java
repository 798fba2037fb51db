// Stands in for the OS side of a VPN tunnel: VpnService.Builder and the tun interface Android's VPN
// manager makes. On a device establish() hands the app the descriptor of a new tun interface with
// the builder's addresses and routes, or null while the app has no VPN consent (VpnService.prepare
// gives an intent). Robolectric's builder parses addresses with libcore's
// InetAddress.parseNumericAddress, which the JVM lacks, and reaches no VPN manager. Here the numeric
// address is parsed on the JVM and handed to the builder's own checks, and establish() opens the
// tunnel: a descriptor on a file in the host's temp directory standing for the tun interface. Each
// tunnel is kept by its descriptor number (tunnel(fd)), where the engine stand-in finds it.
package com.prinevia.standin;

import android.net.LinkAddress;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {

    /** An established tunnel: the app's descriptor, the file standing for the interface, and its configuration. */
    public static final class Tunnel {
        public final ParcelFileDescriptor descriptor;
        public final File device;
        public final String session;
        public final List<String> addresses = new ArrayList<>();
        public final List<String> routes = new ArrayList<>();

        Tunnel(ParcelFileDescriptor descriptor, File device, String session) {
            this.descriptor = descriptor;
            this.device = device;
            this.session = session;
        }
    }

    private static final Map<Integer, Tunnel> tunnels = new ConcurrentHashMap<>();

    @RealObject
    private VpnService.Builder builder;

    /** The tunnel whose descriptor has this number, or null. */
    public static Tunnel tunnel(int fd) {
        return tunnels.get(fd);
    }

    @Resetter
    public static void reset() {
        tunnels.clear();
    }

    private static InetAddress numeric(String address) {
        if (!address.matches("[0-9.]+|[0-9a-fA-F.]*:[0-9a-fA-F:.%]*")) {
            throw new IllegalArgumentException("Not a numeric address: " + address);
        }
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Bad address: " + address, e);
        }
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder.addAddress(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder.addRoute(numeric(address), prefixLength);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        VpnService service = ReflectionHelpers.getField(builder, "this$0");
        if (VpnService.prepare(service) != null) {
            return null;
        }
        File device = File.createTempFile("tun", "", RuntimeEnvironment.getTempDirectory().createIfNotExists("tun").toFile());
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE);
        Tunnel tunnel = new Tunnel(descriptor, device, ReflectionHelpers.getField(ReflectionHelpers.getField(builder, "mConfig"), "session"));
        for (LinkAddress address : ReflectionHelpers.<List<LinkAddress>>getField(builder, "mAddresses")) {
            tunnel.addresses.add(address.toString());
        }
        for (RouteInfo route : ReflectionHelpers.<List<RouteInfo>>getField(builder, "mRoutes")) {
            tunnel.routes.add(route.getDestination().toString());
        }
        tunnels.put(descriptor.getFd(), tunnel);
        return descriptor;
    }
}
