#!/usr/bin/python3
# RTSP stand-in for an IP camera's RTSP server (what CameraStubRtsp and AudioRtspFfmpeg/AudioFfmpeg connect to).
# Serves rtsp://127.0.0.1:PORT/<any path> with H.264 video (a test pattern, WIDTHxHEIGHT) and G.711 u-law
# audio (a 440 Hz tone, 8 kHz), over UDP or TCP as the client asks; credentials in the URL are accepted.
# Built on Debian's GStreamer RTSP server through python3-gi (gir1.2-gst-rtsp-server-1.0,
# gstreamer1.0-plugins-base/-good/-ugly). Prints "ready" once listening; runs until killed.
# Usage: rtsp_server.py [PORT] [WIDTH] [HEIGHT]
import sys

import gi
gi.require_version("Gst", "1.0")
gi.require_version("GstRtspServer", "1.0")
from gi.repository import GLib, Gst, GstRtspServer


class AnyPath(GstRtspServer.RTSPMountPoints):
	"""Every path is the one camera stream, mounted at /cam (a track's control suffix is kept)."""

	def do_make_path(self, url):
		path = url.abspath
		i = path.rfind("/stream=")
		return "/cam" + (path[i:] if i >= 0 else "")


def main():
	port = sys.argv[1] if len(sys.argv) > 1 else "8554"
	width = sys.argv[2] if len(sys.argv) > 2 else "320"
	height = sys.argv[3] if len(sys.argv) > 3 else "240"
	Gst.init(None)
	factory = GstRtspServer.RTSPMediaFactory()
	factory.set_launch(
		"( videotestsrc is-live=true ! video/x-raw,width=%s,height=%s,framerate=10/1 ! "
		"x264enc tune=zerolatency speed-preset=ultrafast key-int-max=10 ! video/x-h264,profile=baseline ! "
		"rtph264pay name=pay0 pt=96 config-interval=1 "
		"audiotestsrc is-live=true freq=440 volume=0.5 ! audio/x-raw,rate=8000,channels=1 ! mulawenc ! "
		"rtppcmupay name=pay1 pt=0 )" % (width, height))
	factory.set_shared(True)
	server = GstRtspServer.RTSPServer()
	server.set_address("127.0.0.1")
	server.set_service(port)
	mounts = AnyPath()
	mounts.add_factory("/cam", factory)
	server.set_mount_points(mounts)
	if server.attach(None) == 0:
		sys.exit("rtsp: cannot listen on port " + port)
	print("ready", flush=True)
	GLib.MainLoop().run()


if __name__ == "__main__":
	main()
