/*
 * Loads a binary animation resource into sequences of layered keyframe tracks, caches loaded
 * animations in a shared memory pool, and draws or queries them frame by frame. Each sequence
 * holds track stacks whose 11-float keys place a sprite part or a nested sequence, possibly from
 * another animation, at an offset, scale, rotation and alpha. Drawing and event or effect
 * collection share one key walk per layer: pick the key in force for the frame, then either
 * recurse into the nested sequence or resolve a part through the binding list into currentBinding
 * and draw it. Memory used by names and key arrays is charged to MemoryManager on load and
 * returned on dispose.
 */
package engine6.engine;

import android.opengl.GLES20;
import engine6.adapter.AdaEGL11;
import engine6.adapter.AdaResource;
import engine6.common.IntVector;
import engine6.common.ObjVector;
import engine6.engine.detail.MemItem;
import engine6.engine.detail.MemoryPool;
import engine6.extend.Binding;

import java.io.DataInputStream;
import java.io.IOException;

public class Animation implements MemItem {
	/**
	 * Registered with MemoryManager when the class loads; load looks animations up here by
	 * resource name before parsing a new one.
	 */
	public static MemoryPool cache;
	public static ObjVector pool;
	public static IntVector scratch;
	
	/**
	 * Scratch result of applyTag and applyTagByName; every draw path reads it right after one of
	 * those calls, before any nested call can overwrite it.
	 */
	public Binding currentBinding;
	
	public String resourceName;
	public String[] partNames;
	public String[] animNames;
	public Sequence[] sequences;
	/**
	 * Bytes charged to MemoryManager for this instance; dispose gives back exactly this amount.
	 */
	public int memoryUsage;
	public int lastUsedTime;
	/**
	 * Shared across all instances: getSequenceOffsets returns this same array, so a caller must
	 * copy the values before the next call.
	 */
	public static int[] tmpIndices;
	public static int[] tmpStack;
	/**
	 * Nesting count of additive-blend sequences currently being drawn; only the outermost enable
	 * and disable touch GL state.
	 */
	public static int blendDepth;

	static {
		MemoryManager.register(cache = new MemoryPool(524288, 1048576));
		pool = new ObjVector();
		scratch = new IntVector();
		tmpIndices = new int[4];
		tmpStack = new int[10];
	}
	
	public Animation(String name) {		
		try {
			currentBinding = new Binding();
			DataInputStream in = new DataInputStream(AdaResource.getResourceContent(name));
			// The stream must open with the int 0x8c; otherwise the RuntimeException thrown here
			// is turned into the EngineException below.
			if (in.readInt() != 0x8c) {
				throw new RuntimeException();
			}
			animNames = new String[in.readShort()];
			for (int i = 0; i < animNames.length; i ++) {
				animNames[i] = in.readUTF();				
				// Each animation name is charged 44 bytes plus two per character, so "walk" costs
				// 52; part names are not charged.
				int mem = 44 + animNames[i].length() * 2;
				memoryUsage += mem;
				MemoryManager.allocate(mem);
			}
			partNames = new String[in.readShort()];
			for (int i = 0; i < partNames.length; i ++) {
				partNames[i] = in.readUTF();				
			}
			sequences = new Sequence[in.readShort()];
			for (int i = 0; i < sequences.length; i ++) {
				sequences[i] = new Sequence(in);
			}
			resourceName = name;
			in.close();
		} catch (Exception e) {
			e.printStackTrace(System.out);
			throw new EngineException(1, "Don't load animation " + name);			
		}
	}

	public int getSequenceCount() {
		return sequences.length;
	}
	
	public int[] getSequenceOffsets(int index) {
		short[] offsets = sequences[index].offsets;
		tmpIndices[0] = offsets[0];
		tmpIndices[1] = offsets[1];
		tmpIndices[2] = offsets[2];
		tmpIndices[3] = offsets[3];

		return tmpIndices;
	}
	
	public static int addMemory(Animation anim, int mem) {
		anim.memoryUsage += mem;

		return anim.memoryUsage;
	}
	
	public static void flushCache() {
		cache.releaseAll();
	}

	@Override
	public boolean isReleasable() {
		// Releasable only once the frame counter has moved past the frame in which load last
		// stamped this instance, so an animation used this frame stays cached.
		return lastUsedTime < GsManager.getFrameCount();
	}

	@Override
	public boolean equals(Object other) {
		return resourceName.equals(other);
	}

	@Override
	public int size() {
		return memoryUsage;
	}

	public static Animation load(String path) {
		// touch yields the cached instance or null; either way lastUsedTime is stamped with the
		// current frame so the cache will not release it during this frame.
		Animation anim = (Animation)cache.touch(path);
		if (anim == null) {
			anim = new Animation(path);
			anim.lastUsedTime = GsManager.getFrameCount();
			cache.track(anim);
		} else {
			anim.lastUsedTime = GsManager.getFrameCount();			
		}
				
		return anim;
	}
		
	@Override
	public void dispose() {
		partNames = null;
		animNames = null;
		sequences = null;
		// Returns the bytes charged during loading to the budget, then zeroes the count so size
		// reports nothing afterwards.
		MemoryManager.addBudget(memoryUsage);
		memoryUsage = 0;
	}

	public int getFrameCount(int seq) {
		return sequences[seq].duration;
	}

	public boolean isLooping(int seq) {
		return sequences[seq].looping;
	}

	/**
	 * Calls must pair true with false. Example: depth 0, true switches to additive (SRC_ALPHA,
	 * ONE) and gives 1; a nested true gives 2 with no GL call; false gives 1; the final false sees
	 * 1, restores normal alpha blending and gives 0.
	 */
	public static void setBlend(AdaEGL11 g, boolean state) {
		if (state) {
			if (blendDepth == 0) {
				g.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
			}
			blendDepth ++;
		} else {
			if (blendDepth == 1) {
				g.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			}
			blendDepth --;
		}
	}

	/**
	 * Appends to list the event codes in force at the frame, first from nested sequences
	 * referenced by the keys in force on each layer, then from this sequence's own event table.
	 * When recursive is true only one level of nesting is followed, because the nested call passes
	 * false.
	 */
	public void collectFrameEvents(IntVector list, int sequenceIndex, int frame, boolean recursive) {
		int insertCount = 0;
		for (int i = 0; i < sequences[sequenceIndex].tracks.length; i ++) {
			Track[] stack = sequences[sequenceIndex].tracks[i];
			int sp = stack.length - 1; // move focus to last

			for (int j = sp; j >= 0; j --) {				
				int frameCount = stack[j].frameCount;
				int keyJustPassed;				
				// Non-looping sequences and single-frame layers clamp to the last frame, looping
				// ones wrap: with frameCount 10 and frame 25, clamping gives 9 and wrapping gives
				// 5.
				if (!sequences[sequenceIndex].looping || frameCount <= 1) {
					keyJustPassed = Math.min(frame, frameCount - 1);
                } else {
                    keyJustPassed = frame % frameCount;
                }
				
				int keyOffset;
				if ((keyOffset = stack[j].findKeyIndex(keyJustPassed)) >= 0) {
						float[] keys = stack[j].keys;
						int frameMark = (int)keys[keyOffset];
						int animationIndex = (int)keys[keyOffset + 1];
						int sequenceIndexInSequence = (int)keys[keyOffset + 2];
						int frameOffset = (int)keys[keyOffset + 9];
						// Only keys that reference a sequence (index >= 0) in this animation (0)
						// or a named one (negative) are followed; part keys carry no events.
						if((sequenceIndexInSequence  >= 0) && ((animationIndex <= 0) && recursive)) {
                            Animation target = null; 
                            if(animationIndex  == 0) {
                                target = this;
                            } else {
                                target = Animation.load(animNames[-animationIndex - 1]);
                            }
                            // The nested frame is the frame relative to the key's mark plus the
                            // key's frame offset. Looping layers use the wrapped frame: frame 25,
                            // frameCount 10, mark 3, offset 1 gives 5 - 3 + 1 = 3.
                            int frameToUse = frame;
                            if(!(((!sequences[sequenceIndex].looping || frameCount <= 1)))) {
                                frameToUse = keyJustPassed;
                            }
                            target.collectFrameEvents(list, sequenceIndexInSequence , (frameToUse - frameMark) + frameOffset , false);
					}
				}
		
			}
		}
		
		// each entry: header (frame << 6 | count) followed by count event codes
		short[] sourceEvents = sequences[sequenceIndex].events;
		// Entries must be in ascending frame order, since the scan stops at the first header past
		// the frame. A header of 130 decodes to frame 2 with 2 codes, and the next header then
		// sits 3 shorts further on.
		int i = 0;
		while(i < sourceEvents.length) {
        	int key = sourceEvents[i] >>> 6;
        	int count = sourceEvents[i] & 0x3F;
        	if(key > frame) {
        		break;
        	} else if (key == frame) {
        		while(insertCount < count) {
        			list.add(sourceEvents[i + insertCount + 1]);
        			insertCount ++;
        		}
        		break;
        	} else {
        		i += count + 1;
        	}        	
        }
	}

	/**
	 * Same walk as collectFrameEvents but for effect records, and it always follows nested
	 * sequences to any depth.
	 */
	public void collectFrameEffects(IntVector list, int sequenceIndex, int frame) {
		int insertCount = 0;
		for (int i = 0; i < sequences[sequenceIndex].tracks.length; i ++) {
			Track[] stack = sequences[sequenceIndex].tracks[i];
			int sp = stack.length - 1; // move focus to last

			for (int j = sp; j >= 0; j --) {
				
				int frameCount = stack[j].frameCount;
				int keyJustPassed;
				
				if (!sequences[sequenceIndex].looping || frameCount <= 1) {
					keyJustPassed = Math.min(frame, frameCount - 1);
                } else {
                    keyJustPassed = frame % frameCount;
                }
				
				int keyIndex; 
				if ((keyIndex = stack[j].findKeyIndex(keyJustPassed)) >= 0) {
						float[] keys = stack[j].keys;
						int frameMark = (int)keys[keyIndex];
						int animationIndex = (int)keys[keyIndex + 1];
						int sequenceIndexInSequence = (int)keys[keyIndex + 2];
						int frameOffset = (int)keys[keyIndex + 9];
						
						if((sequenceIndexInSequence  >= 0)) {
							if(animationIndex <= 0)
                            {
                                Animation target = null; 
                                if(animationIndex  == 0) {
                                    target = this;
                                } else {
                                    target = Animation.load(animNames[-animationIndex - 1]);
                                }
                                int frameToUse = frame;
                                if(!(((!sequences[sequenceIndex].looping || frameCount <= 1)))) {
                                    frameToUse = keyJustPassed;
                                }
                                target.collectFrameEffects(list, sequenceIndexInSequence , (frameToUse - frameMark) + frameOffset);
                            }
                        }
                    }
                }
		}
        
        // each entry: header (frame << 10 | count) followed by count groups of 5 values
        short[] sourceEvents = sequences[sequenceIndex].effects;
        // The frame is read from the bits above bit 10 and the count from the low six bits, each
        // counted record spanning 5 shorts; header 2049 gives frame 2 with one record, so the next
        // header sits 6 shorts further on.
        int i = 0;
        while(i < sourceEvents.length) {
        	int key = sourceEvents[i] >>> 10;
        	int count = sourceEvents[i] & 0x3F;
        	if(key > frame) {
        		break;
        	} else if (key == frame) {
        		while(insertCount < (count * 5)) {
        			list.add(sourceEvents[i + insertCount + 1]);
        			insertCount ++;
        		}
        		break;
        	} else {
        		i += (5 * count) + 1;
        	}        	
        }
	}

	/**
	 * Wraps drawSequence in a matrix push and pop only when there is a translation or transform.
	 * Code 2 mirrors both axes, 4 only x, 6 only y; any other nonzero code translates without
	 * mirroring.
	 */
	public void drawTransformed(AdaEGL11 g, int sequence, int track, int frame, int x, int y, int transform, ObjVector bindings) {
		boolean replaceTransform = (x != 0) || (y != 0) || (transform != 0);
		if (replaceTransform) {
			g.pushMatrix();
			g.translate(x,y, 0.0f);
			switch(transform) {
                case 2: g.scale(-1.0f, -1.0f, 1.0f); break;
                case 4:g.scale(-1.0f, 1.0f, 1.0f); break;
                case 6: g.scale(1.0f, -1.0f, 1.0f); break;
            }
		}
		drawSequence(g, sequence, track, frame, bindings);		
		if (replaceTransform) {			
			g.popMatrix();
		}		
	}

	public void drawFlipped(AdaEGL11 g, int sequence, int track, int frame, int transform, ObjVector bindings) {
		boolean replaceTransform = (transform != 0);
		if (replaceTransform)
        {
            g.pushMatrix();
            switch(transform) {
                case 2: g.scale(-1.0f, -1.0f, 1.0f); break;
                case 4:g.scale(-1.0f, 1.0f, 1.0f); break;
                case 6: g.scale(1.0f, -1.0f, 1.0f); break;
            }
        }

		drawSequence(g, sequence, track, frame, bindings);
		
		if (replaceTransform) {			
			g.popMatrix();
		}
	}
	
	/**
	 * Draws one sequence at a frame, or only one track when track is not -1. Each track stack is
	 * walked from its last layer to its first. Each active key is drawn under its own pushed
	 * matrix and alpha and restored afterwards, so sibling keys do not affect each other.
	 */
	public void drawSequence(AdaEGL11 g, int index, int track, int frame, ObjVector bindings) {
		if (sequences[index].additiveBlend) {
			setBlend(g, true);
		}
		for (int i = 0; i < sequences[index].tracks.length; i ++) {
			if (track != -1 && i != track) {
				continue;
			}
			
			Track[] stack = sequences[index].tracks[i];

			for (int j = stack.length - 1; j >= 0; j --) {
				int frameCount = stack[j].frameCount;
				int keyJustPassed;
				if (!sequences[index].looping || frameCount <= 1) {
                    keyJustPassed = Math.min(frame, frameCount - 1);
                } else {
                    keyJustPassed = frame % frameCount;
                }
				
				int keyOffset;
				if ((keyOffset = stack[j].findKeyIndex(keyJustPassed)) >= 0) {
					float[] keys = stack[j].keys;
					int frameMark = (int)keys[keyOffset];
					int animationIndex = (int)keys[keyOffset + 1];
					int sequenceIndex = (int)keys[keyOffset + 2];
					if (sequenceIndex >= 0) {
						float xPos = keys[keyOffset + 3];
						float yPos = keys[keyOffset + 4];
						float xScale = keys[keyOffset + 5];
						float yScale = keys[keyOffset + 6];
						float rotAngle = keys[keyOffset + 7];
						float alpha = keys[keyOffset + 8];
						int frameOffset = (int)keys[keyOffset + 9];
						int fpOffset = (int)keys[keyOffset + 10];
						
						// Motion follows v*t + a*t*t/2 from the key's mark: xPos 10, velocity 2,
						// acceleration 1, t 3 gives 10 + 6 + 4.5 = 20.5. Values hold 12 floats per
						// key, a velocity and acceleration pair for each of the six properties.
						int time = (keyJustPassed - frameMark);
						float timeSquare = time * time * 0.5f;
						if(fpOffset >= 0) {
							// per-property velocity and acceleration
							float[] values = stack[j].values;
							xPos = xPos + (values[fpOffset + 0] != 0.0f ? values[fpOffset + 0] * time : 0.0f) +
									(values[fpOffset + 1] != 0.0f ? values[fpOffset + 1] * timeSquare : 0.0f);
							yPos = yPos + (values[fpOffset + 2] != 0.0f ? values[fpOffset + 2] * time: 0.0f) +
									(values[fpOffset + 3] != 0.0f ? values[fpOffset + 3] * timeSquare: 0.0f);
							xScale = xScale + (values[fpOffset + 4] != 0.0f ? values[fpOffset + 4] * time: 0.0f) +
									  (values[fpOffset + 5] != 0.0f ? values[fpOffset + 5] * timeSquare: 0.0f);
							yScale = yScale + (values[fpOffset + 6] != 0.0f ? values[fpOffset + 6] * time: 0.0f) +
									  (values[fpOffset + 7] != 0.0f ? values[fpOffset + 7] * timeSquare: 0.0f);
							rotAngle = rotAngle + (values[fpOffset + 8] != 0.0f ? values[fpOffset + 8] * time: 0.0f) +
									    (values[fpOffset + 9] != 0.0f ? values[fpOffset + 9] * timeSquare: 0.0f);
							alpha = alpha + (values[fpOffset + 10] != 0.0f ? values[fpOffset + 10] * time: 0.0f) +
									 (values[fpOffset + 11] != 0.0f ? values[fpOffset + 11] * timeSquare: 0.0f);
						}
						
						g.pushMatrix();
						// Alpha multiplies the current color's alpha, and the original color is
						// restored after the key is drawn, so nested keys compound: 0.5 inside 0.5
						// draws at 0.25.
						boolean alphaChanged = (alpha != 1.0f);
						float tr = 0.0f;
						float tg = 0.0f;
						float tb = 0.0f;
						float ta = 0.0f;
						if(alphaChanged)
						{
							float[] color = g.getColor();
							tr = color[0];
							tg = color[1];
							tb = color[2];
							ta = color[3];
							g.glColor4f(tr, tg, tb, ta * alpha);
						}
						if ((xPos != 0.0f || yPos != 0.0f)) {
							g.translate(xPos, yPos, 0.0f);
						}
						if (rotAngle != 0.0f) {
							g.rotate(rotAngle, 0, 0, 1.0f);
						}
						if ((xScale != 1.0f || yScale != 1.0f)) {
							g.scale(xScale, yScale, 0.0f);
						}
						
						if (animationIndex <= 0) {
							int frameToUse = frame;
							if((!sequences[index].looping || frameCount <= 1) == false) {
								frameToUse = keyJustPassed;
							}
							
							// Negative indices name another animation through animNames[-index -
							// 1], but bindings may redirect both the animation and the sequence,
							// so the draw uses currentBinding rather than the key's values.
							if (animationIndex < 0) {
								applyTag(animNames[-animationIndex - 1], sequenceIndex, bindings);
								load(currentBinding.target).drawSequence(g, currentBinding.index, -1, frameToUse - frameMark + frameOffset, bindings);
							} else {
								drawSequence(g, sequenceIndex, -1, frameToUse - frameMark + frameOffset, bindings);
							}
						} else {
							// Positive indices name a sprite part through partNames[index - 1];
							// after binding resolution the key's sequence index, or its bound
							// replacement, selects the pieces to draw.
							applyTag(partNames[animationIndex - 1], sequenceIndex, bindings);
							SpriteImage si = SpriteImage.getImage(currentBinding.target);
							si.drawPieces(g, currentBinding.index);										
						}
						if(alphaChanged)
						{
							g.glColor4f(tr, tg, tb, ta);
						}
						g.popMatrix();														
					}
				}
			}
		}
		// Balances the setBlend(true) at entry, so the blend depth returns to its value before the
		// call.
		if (sequences[index].additiveBlend) {
			setBlend(g, false);
		}
	}
	
	/**
	 * Visits every key of one sequence, or of all sequences when animationIndex is -1, regardless
	 * of frame, following nested references the same way drawSequence does.
	 */
	public void drawAllTracks(int animationIndex, ObjVector bindings) {
		for (int i = 0; i < sequences.length; i ++) {
			if (animationIndex != i && animationIndex != -1) {
				continue;
			}
			for (int j = 0; j < sequences[i].tracks.length; j ++) {
				Track[] tracks = sequences[i].tracks[j];
				for (int k = 0; k < tracks.length; k ++) {
					drawKeys(tracks[k].keys, bindings);
				}
			}
		}
	}

	/**
	 * Keys are walked in steps of 11 floats. Part keys only call SpriteImage.getImage for the
	 * bound image and draw nothing here.
	 */
	public final void drawKeys(float[] ks, ObjVector bindings) {
		for (int i = 0; i < ks.length; i += 11) {
			int animationIndex = (int)ks[i + 1];
			int sequenceIndex = (int)ks[i + 2];
			if (sequenceIndex < 0) {
				continue;
			}
	
			if (animationIndex <= 0) {
				if (animationIndex < 0) {
					applyTag(animNames[-animationIndex - 1], sequenceIndex, bindings);
					load(currentBinding.target).drawAllTracks(currentBinding.index, bindings);
				} else {
					drawAllTracks(sequenceIndex, bindings);
				}
			} else {
				applyTagByName(partNames[animationIndex - 1], bindings);
				SpriteImage.getImage(currentBinding.target);									
			}
		}
	}
	
	/**
	 * Defaults to the given name and index. The first binding whose key hash equals the name's
	 * hash and whose match equals index replaces both. A binding with negative match replaces only
	 * the name. Bindings with another match are skipped. A null or empty list keeps the defaults.
	 */
	public final void applyTag(String target, int index, ObjVector bindings) {
		currentBinding.target = target;
		currentBinding.index = index;
		if (bindings == null || bindings.size() < 1) {
			return;
		}

		for (int i = 0; i < bindings.size(); i ++) {
			Binding binding = (Binding)bindings.get(i);
			if (target.hashCode() == binding.key.hashCode()) {
				if (index == binding.match) {
					currentBinding.target = binding.target;
					currentBinding.index = binding.index;
					return;
				}
				else if (binding.match < 0) {
					currentBinding.target = binding.target;
					return;
				}
			}
		}
	}
	
	/**
	 * Like applyTag but ignores indices: the first binding whose key hash equals the name's hash
	 * replaces the target.
	 */
	public final void applyTagByName(String target, ObjVector bindings) {
		currentBinding.target = target;
		if (bindings == null || bindings.size() < 1) {
			return;
		}
	
		for (int i = 0; i < bindings.size(); i ++) {
			Binding binding = (Binding)bindings.get(i);
			if (target.hashCode() == binding.key.hashCode()) {
				currentBinding.target = binding.target;
				return;
			}
		}		
	}
	

	
	public final class Sequence {
		public short[] offsets;
		public Track[][] tracks;
		public short[] events;
		public short[] effects;
		public int duration;
		public boolean looping;
		public boolean additiveBlend;
		
		/**
		 * The read order must follow the stream layout: track count, then for each track a layer
		 * count and its layers, four offsets, looping flag, duration, event shorts, effect shorts,
		 * additive flag.
		 */
		public Sequence(DataInputStream input) throws IOException {
			tracks = new Track[input.readShort()][];
			for (int i = 0; i < tracks.length; i ++) {
				tracks[i] = new Track[input.readShort()];
				for (int j = 0; j < tracks[i].length; j ++) {
					tracks[i][j] = new Track(input);
				}
			}
			
			offsets = new short[4];
			for (int i = 0; i < 4; i ++) {
				offsets[i] = input.readShort();
			}			
			looping = input.readBoolean();
			duration = input.readShort();
			
			events = new short[input.readShort()];
			for (int i = 0; i < events.length; i ++) {
				events[i] = input.readShort();
			}
			effects = new short[input.readShort()];
			for (int i = 0; i < effects.length; i ++) {
				effects[i] = input.readShort();
			}
			additiveBlend = input.readBoolean();
		}
	}

	public final class Track {
		public int frameCount;
		public float[] keys;
		public float[] values;

		public Track(DataInputStream input) throws IOException {
			frameCount = input.readShort();

			// The stored count is in keys, each 11 floats; keys and values are both charged at 4
			// bytes per float to this animation and to MemoryManager.
			keys = new float[input.readShort() * 11];
			addMemory(Animation.this, keys.length * 4);
			MemoryManager.allocate(keys.length * 4);
			for (int i = 0; i < keys.length; i ++) {
				keys[i] = input.readFloat();
			}

			values = new float[input.readShort()];
			addMemory(Animation.this, values.length * 4);
			MemoryManager.allocate(values.length * 4);
			for (int i = 0; i < values.length; i ++) {
				values[i] = input.readFloat();
			}
		}
		
		// keys are stored in groups of 11; returns the group at or before the frame
		public int findKeyIndex(int frame) {
			// Frame marks must ascend. With marks 0, 5 and 10 at offsets 0, 11 and 22, frame 7
			// returns 11, frame 12 returns 22, and frame -1 or an empty array returns -11, which
			// callers treat as no key.
			int iterator = 0;
			
			while (iterator < keys.length) {			
				if (keys[iterator] == frame) {
					return iterator;
				}
				if (keys[iterator] > frame) {
					iterator -= 11;
					return (iterator);
				}		
				iterator += 11;
			}
			
			return iterator - 11;
		}
	}
}
