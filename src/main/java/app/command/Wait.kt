package app.command

/** A wait of a number of ms, as the cat scenes name it. */
typealias Wait = DelayCommand
