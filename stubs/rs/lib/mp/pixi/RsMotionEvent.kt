// Stand-in for the engine library's touch event (rs.lib.mp.pixi.RsMotionEvent): the payload of an
// actor's tap signal. Nothing taps here; the signal is only listened to.
package rs.lib.mp.pixi

class RsMotionEvent(val x: Float, val y: Float)
