package dog

/** The pose command under the name the dog scenes import. */
typealias SetPoseCommand = app.cat.SetPoseCommand
