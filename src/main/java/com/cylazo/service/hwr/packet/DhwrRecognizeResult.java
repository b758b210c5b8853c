package com.cylazo.service.hwr.packet;

import java.io.Serializable;
import java.util.ArrayList;

public class DhwrRecognizeResult extends DhwrServerData {
	
	private static final long serialVersionUID = -6247107526996808329L;
	
	/**
	 * Stroke membership of one block. stroke_count is a separate field, and nothing here ties it
	 * to stroke_indices.length.
	 */
	public static class BlockInfo implements Serializable {
		
		private static final long serialVersionUID = -7493325423961803947L;
		public int stroke_indices[];
		public int stroke_count;
	};
	
	/** Recognition 결과들을 저장하는 Class (Block = 한 글자를 구성 하는 Stroke의 묶음) */
	public static class DhwrBlock extends ArrayList<String> {
		private static final long serialVersionUID = -3254237493961803947L;
		public BlockInfo info;	
	};
	
	/** Recognition 결과들을 저장하는 Class (Line = Block의 묶음) */
	public static class DhwrLine extends ArrayList<DhwrBlock> {
		private static final long serialVersionUID = -3254237493961808528L;
	};
	
	/** Recognition 결과들을 저장하는 Class ( = Line의 묶음 ) */
	public static class DhwrResult extends ArrayList<DhwrLine> {
		private static final long serialVersionUID = -318179353348774962L;
	};
	
	/**
	 * Three levels: the result holds lines, a line holds blocks, and a block holds strings plus
	 * its BlockInfo. It is null until filled.
	 */
	public DhwrResult result;
	
}
