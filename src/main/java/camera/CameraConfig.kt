package camera

/** How a landscape's camera is set up; [name] is the set's id, the season the atlases are drawn for. */
class CameraConfig(val name: String)
