package village

/** A SceneContent that names no place: the actor plays it where it stands (pair scenes). */
typealias BasicSceneContent = SceneContent

/** A SceneContent that names no place; setBlocking holds the actor there (SwingScene). */
typealias DefaultSceneContent = SceneContent

/** A SceneContent that names no place; setLoop keeps the actor idling there (PattyCakeScene). */
typealias IdleSceneContent = SceneContent

/** A SceneContent that names no place, as CatPlayWithGrandma names it. */
typealias IdleContent = SceneContent
